/*
 * Builds and shows the ready dialog, with an image, a title and one positive button that hands off
 * to StartRecordClickListener. ClickListener runs it on the UI thread through runOnUiThread.
 */
package com.fenvebex.skeepermozart.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;

class ReadyDialogRunnable implements Runnable {
	final ClickListener owner;

	ReadyDialogRunnable(ClickListener owner) {
		this.owner = owner;
	}

	@SuppressLint("NewApi")
	@Override
	public void run() {
		ImageView imageView = new ImageView((Context) owner.owner.host);
		imageView.setImageResource(R.drawable.mz_popup_small);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(
						(Context) owner.owner.host,
						R.style.HoloDialogNA));

		builder.setTitle("Ready to start?");
		builder.setView(imageView);
		builder.setPositiveButton("START RECORD",
				new StartRecordClickListener(this));
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The window is sized after show to the screen width less 50 by the screen width plus 100;
		// for example, a width of 1080 gives 1030 by 1180.
		dialog.getWindow().setLayout(UiConstants.screenWidth - 50,
				UiConstants.screenWidth + 100);
	}


}
