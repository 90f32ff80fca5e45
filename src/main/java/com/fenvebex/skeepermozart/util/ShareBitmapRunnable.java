/*
 * Saves the bitmap as the result JPEG in the external cache on the calling thread. It builds an
 * ACTION_SEND intent carrying that image and the share text, then posts StartShareRunnable to the
 * UI thread to launch the intent.
 */
package com.fenvebex.skeepermozart.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

class ShareBitmapRunnable implements Runnable {
    private final Bitmap bitmap;

    ShareBitmapRunnable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        String shareText = ShareSNS.getShareText();
        File saveImg = ImageUtils.saveResultImage(ShareSNS.activity, this.bitmap);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra("sms_body", shareText);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveImg));
        ShareSNS.activity.runOnUiThread(new StartShareRunnable(this, intent));
    }
}
