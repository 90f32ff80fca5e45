package com.fenvebex.skeepermozart.util;

import android.widget.Toast;

import com.fenvebex.skeepermozart.R;

/**
 * Shows the "saved" toast; posted to the UI thread after a post.
 */
class SavedToastRunnable implements Runnable {

    @Override
    public void run() {
        Toast.makeText(ShareSNS.activity, R.string.toast_saved, Toast.LENGTH_SHORT).show();
    }
}
