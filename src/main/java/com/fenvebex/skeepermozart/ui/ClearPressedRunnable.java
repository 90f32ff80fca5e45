package com.fenvebex.skeepermozart.ui;

/**
 * Ends the click lock: it re-enables the view and clears lockedView so the next tap is
 * accepted.
 */
class ClearPressedRunnable implements Runnable {
	final MeasureFragment owner;

	ClearPressedRunnable(MeasureFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.lockedView != null)
			owner.lockedView.setEnabled(true);
		owner.lockedView = null;
	}

}
