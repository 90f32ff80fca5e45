/*
 * Handles the negative button of the date-picker dialog; it does nothing, so cancelling leaves the
 * fragment's selected date unchanged.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final HistoryClickListener outer;
	
	CancelDialogListener(HistoryClickListener outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
	}
}
