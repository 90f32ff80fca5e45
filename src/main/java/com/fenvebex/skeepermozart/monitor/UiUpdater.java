package com.fenvebex.skeepermozart.monitor;

import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.SoundEngine;

/**
 * Pushes the controller's latest values to the main screen. Each block fires only when its value
 * differs from the copy kept from the previous run.
 */
class UiUpdater implements Runnable {
    final MeasureController measureController;

    UiUpdater(MeasureController controller) {
        this.measureController = controller;
    }

    @Override
    public void run() {
        // lastPoint is the copy from the previous run, so an unchanged point causes no redraw.
        if (this.measureController.currentPoint != this.measureController.lastPoint) {
            this.measureController.lastPoint = this.measureController.currentPoint;
            MeasureController.mainScreen.bpmRegularityView.drawContent(this.measureController.lastValue, -1);
            MeasureController.mainScreen.beatDurationView.drawDurations(-1, this.measureController.currentPoint);
        }
        // 156 is the same threshold used below: above it the Bluetooth state is refreshed, below
        // it the rate is shown. At exactly 156 neither happens.
        if (this.measureController.indexDelta > 156) {
            MeasureController.mainScreen.bpmRegularityView.setValueHidden(true);
        }
        if (this.measureController.waveIndex != this.measureController.waveIndexSnapshot) {
            this.measureController.waveIndexSnapshot = this.measureController.waveIndex;
            if (this.measureController.waveIndex > 0) {
                MeasureController.mainScreen.beatDurationView.drawDurations(this.measureController.waveIndex, -1);
            }
            if (!BabyProfile.isBabyMode() && AppSettings.hbVibration) {
                this.measureController.vibrator.vibrate(100L);
            }
            float hrValue = SoundEngine.btSoundProc.getHR(0);
            if (this.measureController.indexDelta < 156 && hrValue != this.measureController.startOffset) {
                this.measureController.startOffset = hrValue;
                if (SoundEngine.debugFlag) {
                    BabyProfile.isAdultMode();
                }
                // Adding 0.5 before the cast rounds non-negative rates to the nearest integer:
                // 72.6 becomes 73.
                MeasureController.mainScreen.bpmRegularityView.drawContent(-1, (int) (0.5f + hrValue));
            }
        }
    }
}
