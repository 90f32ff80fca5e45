/*
 * Click listener that dismisses the dialog held by the MeasureController it was given, reading
 * that dialog at click time.
 */
package com.fenvebex.skeepermozart.monitor;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final MeasureController measureController;

    DismissClickListener(MeasureController controller) {
        this.measureController = controller;
    }

    @Override
    public void onClick(View v) {
        this.measureController.dialog.dismiss();
    }
}
