/*
 * Closes the input-error alert raised by the profile save check, leaving the form as the user left
 * it.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.DialogInterface;

class InputErrorDismissListener implements DialogInterface.OnClickListener {
	
	final ProfileClickListener owner;
	
	InputErrorDismissListener(ProfileClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
	}	
}
