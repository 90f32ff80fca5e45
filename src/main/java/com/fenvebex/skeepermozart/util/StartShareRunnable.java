/*
 * Launches the prepared single-image intent from ShareSNS.activity; ShareBitmapRunnable posts it
 * to the UI thread.
 */
package com.fenvebex.skeepermozart.util;

import android.content.Intent;

class StartShareRunnable implements Runnable {
    final ShareBitmapRunnable owner;
    private final Intent shareIntent;

    StartShareRunnable(ShareBitmapRunnable shareBitmapRunnable, Intent intent) {
        this.owner = shareBitmapRunnable;
        this.shareIntent = intent;
    }

    @Override
    public void run() {
        ShareSNS.activity.startActivity(this.shareIntent);
    }
}
