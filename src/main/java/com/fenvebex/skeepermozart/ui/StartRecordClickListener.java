/*
 * Starts the fragment's countdown, reached through ReadyDialogRunnable and ClickListener, then
 * dismisses the ready dialog.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.DialogInterface;

class StartRecordClickListener implements DialogInterface.OnClickListener {
	final ReadyDialogRunnable owner;

	StartRecordClickListener(ReadyDialogRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.owner.owner.startCountdown();
		dialog.dismiss();
	}

}
