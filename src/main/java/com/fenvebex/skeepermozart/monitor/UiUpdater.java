/*
 * A Runnable that pushes MeasureController's latest values to the main screen views. It redraws
 * only what changed since its last run, comparing each value with a copy kept in the controller.
 */
package com.fenvebex.skeepermozart.monitor;

import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.SoundEngine;

class UiUpdater implements Runnable {
    final MeasureController measureController;

    UiUpdater(MeasureController controller) {
        this.measureController = controller;
    }

    @Override
    public void run() {
        // A new currentPoint redraws the heart rate with regularity -1, which keeps the shown
        // regularity. The seconds side shows currentPoint, and the count side is left as is.
        if (this.measureController.currentPoint != this.measureController.lastPoint) {
            this.measureController.lastPoint = this.measureController.currentPoint;
            MeasureController.mainScreen.bpmRegularityView.drawContent(this.measureController.bpm, -1);
            MeasureController.mainScreen.beatDurationView.drawDurations(-1, this.measureController.currentPoint);
        }
        // 156 is the same threshold used below: above it the Bluetooth state is refreshed, below
        // it the regularity is shown. At exactly 156 neither happens.
        if (this.measureController.framesSinceBeat > 156) {
            MeasureController.mainScreen.bpmRegularityView.setValueHidden(true);
        }
        // A new beat count is redrawn when positive. Outside baby mode, it also vibrates for 100
        // ms when hbVibration is on.
        if (this.measureController.beatCount != this.measureController.shownBeatCount) {
            this.measureController.shownBeatCount = this.measureController.beatCount;
            if (this.measureController.beatCount > 0) {
                MeasureController.mainScreen.beatDurationView.drawDurations(this.measureController.beatCount, -1);
            }
            if (!BabyProfile.isBabyMode() && AppSettings.hbVibration) {
                this.measureController.vibrator.vibrate(100L);
            }
            // Regularity is redrawn only when it differs from the last value and framesSinceBeat
            // is below 156. The heart rate argument of -1 keeps the shown rate.
            float regularity = SoundEngine.btSoundProc.getRegularity(0);
            if (this.measureController.framesSinceBeat < 156 && regularity != this.measureController.lastRegularity) {
                this.measureController.lastRegularity = regularity;
                if (SoundEngine.debugFlag) {
                    BabyProfile.isAdultMode();
                }
                // Adding 0.5 before the cast rounds non-negative regularities to the nearest
                // integer: 72.6 becomes 73.
                MeasureController.mainScreen.bpmRegularityView.drawContent(-1, (int) (0.5f + regularity));
            }
        }
    }
}
