package com.fenvebex.skeepermozart.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.util.SoundEngine;

/**
 * Shows a dialog with a picture and a try-again button. When stopFirst is set, it stops the
 * recording first; one posted again before the first ran finds it stopped and does nothing.
 */
class TryAgainPopup implements Runnable { 
	
	final MeasureFragment owner; 
	private final boolean stopFirst; 
	
	
	TryAgainPopup(MeasureFragment owner, boolean stopFirst) {
		this.owner = owner;
		this.stopFirst = stopFirst; 		
	}

	@SuppressLint("NewApi") @Override
	public void run() {
		if (stopFirst) {
			if (!SoundEngine.recording)
				return;
			owner.stopRecording(); 				
		}

		ImageView imageView = new ImageView((Context) owner.host); 				
		imageView.setImageResource(R.drawable.mz_popup_small);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper((Context) owner.host, R.style.HoloDialogNA));
		dialogBuilder.setView(imageView);  							
		// The button listener only dismisses the dialog.
		dialogBuilder.setPositiveButton(owner.getResources().getString(R.string.dialog_message_try_again), new TryAgainDismissListener(this)); 							
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}						
}
