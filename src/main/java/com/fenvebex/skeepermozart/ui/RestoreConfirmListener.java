/*
 * Restores the database through SkeeperDatabase.restoreDatabase when the restore dialog's OK
 * button is pressed, whatever button index arrives.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.DialogInterface;

import com.fenvebex.skeepermozart.database.SkeeperDatabase;

class RestoreConfirmListener implements DialogInterface.OnClickListener {
	final SettingsClickListener parent;

	RestoreConfirmListener(SettingsClickListener parent) {
		this.parent = parent;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SkeeperDatabase.restoreDatabase();
	}
}
