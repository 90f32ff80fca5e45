/*
 * Launches the prepared multi-file intent from ShareSNS.activity; ShareFilesRunnable posts it to
 * the UI thread.
 */
package com.fenvebex.skeepermozart.util;

import android.content.Intent;

class StartShareFilesRunnable implements Runnable {
    final ShareFilesRunnable owner;
    private final Intent shareIntent;

    StartShareFilesRunnable(ShareFilesRunnable shareFilesRunnable, Intent intent) {
        this.owner = shareFilesRunnable;
        this.shareIntent = intent;
    }

    @Override
    public void run() {
        ShareSNS.activity.startActivity(this.shareIntent);
    }
}
