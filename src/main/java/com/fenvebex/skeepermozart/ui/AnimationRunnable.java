/*
 * Runnable that, when run, calls the given fragment's sendAddCommand.
 */
package com.fenvebex.skeepermozart.ui;

class AnimationRunnable implements Runnable {
	final ProfileFragment fragment;

	AnimationRunnable(ProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.sendAddCommand();
	}
}
