/*
 * Handles taps on the share dialog's buttons by capturing the needed bitmaps and calling the
 * matching ShareSNS method.
 */
package com.fenvebex.skeepermozart.monitor;

import android.graphics.Bitmap;
import android.view.View;

import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.util.ShareSNS;

class ShareClickListener implements View.OnClickListener {
	final MeasureController owner;

	ShareClickListener(MeasureController owner) {this.owner = owner;}

	@Override
	public void onClick(View v) {
		// Sharing needs both a current record and a current profile; without them a tap only
		// closes the dialog.
		if ((HistoryRecord.current != null) && (BabyProfile.current != null))
		{
			if (v == owner.emailButton)
			{// get screen bitmap image
				// Email sends both tabs, while message sends only tab 1.
				Bitmap[] bitmap = new Bitmap[2];
				bitmap[0] = owner.captureBitmap(0);
				bitmap[1] = owner.captureBitmap(1);
				ShareSNS.shareEmail(bitmap[0], bitmap[1]);
			}
			else if (v == owner.facebookButton)
			{
				Bitmap bitmap = owner.captureScreen();
				ShareSNS.shareFacebook(bitmap);
			}
			else if (v == owner.twitterButton)
			{
				Bitmap bitmap = owner.captureScreen();
				ShareSNS.shareTwitter(bitmap);
			}
			else if (v == owner.messageButton)
			{
				Bitmap bitmap = owner.captureBitmap(1);
				ShareSNS.shareMessage(bitmap);
			}
			else if (v == owner.kakaoButton)
			{
				ShareSNS.shareKakao();

			}
			else if (v == owner.wechatButton)
			{
				ShareSNS.shareWechat();
			}
			else if (v == owner.whatsappButton)
			{
				ShareSNS.shareWhatsapp();
			}
			else if (v == owner.lineButton)
			{
				ShareSNS.shareLine();
			}
		}
		// The dialog closes after every tap, whether or not anything was shared.
		if (owner.dialog != null)
			owner.dialog.dismiss();
	}
}
