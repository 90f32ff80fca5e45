/*
 * Click handler that closes the main view's disconnect dialog, whichever dialog or button raised
 * the click.
 */
package com.fenvebex.skeepermozart;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    /**
     * dialog 종료처리
     */
    private final MainView mainView;

    DismissDialogListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mainView.disconnectDialog.dismiss();
    }
}
