package com.fenvebex.skeepermozart;

import android.os.Handler;
import android.os.Message;

/**
 * MainView handler(mainly for the extraced views)
 */
class MainHandler extends Handler {
    private final MainView mainView;

    MainHandler(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only message 1, sent after data loads, is handled; all other messages are ignored.
        if (msg.what == 1) {
            // The view and the fragment get the same state, 4097, before page 1 is shown; switchPage
            // first creates the page when it was never shown.
            mainView.measureState = 4097;
            mainView.switchPage(1);
            mainView.fragments[1].showOption(4097);
        }
    }
}
