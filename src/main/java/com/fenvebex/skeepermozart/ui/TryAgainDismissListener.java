/*
 * Closes the try-again dialog when its button is pressed; nothing else happens on that click.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.DialogInterface;

class TryAgainDismissListener implements DialogInterface.OnClickListener {
	
	final TryAgainPopup owner; 
	
	TryAgainDismissListener(TryAgainPopup owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		
	}

}
