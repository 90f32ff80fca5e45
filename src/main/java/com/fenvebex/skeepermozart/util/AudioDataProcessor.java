/*
 * Consumes captured audio frames and feeds the measurement state kept in SoundEngine's static
 * fields. A frame can first be copied to the save buffer. While calibration is running, the frame
 * only produces an RMS report. After calibration, the frame is gain-adjusted, stored, filtered
 * through btSoundProc, and written into per-frame heart-rate and level slots. frameCount indexes
 * those per-frame slots, and recordedSamples tracks the sample offset. The callback, when set,
 * receives the result of each stage.
 */
package com.fenvebex.skeepermozart.util;

import com.fenvebex.skeepermozart.MainView;

class AudioDataProcessor extends AudioSink {
    @Override
    public void onSampleCount(int count) {
        if (SoundEngine.callback != null) {
            SoundEngine.callback.onSamplesRead(count);
        }
    }

    @Override
    public void onAudioData(short[] buffer) {
        // Frames are taken only while fewer than 480000 samples are recorded; after that each call
        // does nothing.
        if (SoundEngine.recordedSamples < 480000) {
            int frameLen = buffer.length;

            // The file copy also takes the monitored frames, so it has its own limit.
            if (SoundEngine.saveToFile && SoundEngine.writtenSamples < 480000) {
                System.arraycopy(buffer, 0, SoundEngine.saveBuffer, SoundEngine.writtenSamples, frameLen);
                SoundEngine.writtenSamples += frameLen;
            }

            // Until calibration is done, only the RMS is reported. Nothing is stored and no index
            // advances.
            if (!SoundEngine.calibrationDone) {
                float rms = SoundEngine.updateRmsWindow(buffer, frameLen);
                if (SoundEngine.callback != null) {
                    SoundEngine.callback.onRmsUpdate(rms);
                }
                return;
            }

            float rms = (float) Math.sqrt(BTSoundProc.meanSquare(buffer, frameLen));
            if (SoundEngine.callback != null) {
                SoundEngine.callback.onRmsUpdate(rms);
            }

            if (SoundEngine.compressionGain != 1.0f) {
                for (int idx = 0; idx < frameLen; ++idx) {
                    float sample = buffer[idx] * SoundEngine.compressionGain;
                    // Clamping before the cast keeps large products from wrapping; for example,
                    // 20000 at gain 2.0 gives 40000, stored as 32760.
                    if (sample > 32760.0f) sample = 32760.0f;
                    else if (sample < -32760.0f) sample = -32760.0f;
                    buffer[idx] = (short) sample;
                }
            }

            // rawBuffer gets the samples after the gain step but before filtering.
            System.arraycopy(buffer, 0, SoundEngine.rawBuffer, SoundEngine.recordedSamples, frameLen);

            int heartVal = SoundEngine.btSoundProc.ApplyBiquadGetHB(buffer, SoundEngine.floatFrame, MainView.headsetPlugged);
            SoundEngine.btSoundProc.ApplyBiquadPost(SoundEngine.floatFrame, SoundEngine.outputFrame);

            if (com.fenvebex.skeepermozart.model.BabyProfile.isBabyMode()) {
                // The first filtered sample sets this frame's heart-rate value; for example, an
                // output of 1000 gives 50 plus hrOffset in baby mode and 10 plus hrOffset
                // otherwise.
                SoundEngine.heartRates[SoundEngine.frameCount] = (short)(SoundEngine.outputFrame[0] * 0.05 + SoundEngine.hrOffset);
            } else {
                SoundEngine.heartRates[SoundEngine.frameCount] = (short)(SoundEngine.outputFrame[0] * 0.01 + SoundEngine.hrOffset);
            }

            System.arraycopy(SoundEngine.outputFrame, 0, SoundEngine.processedBuffer, SoundEngine.recordedSamples, frameLen);
            float powerDb = SoundEngine.btSoundProc.getRMSPower();
            // The floor keeps quiet frames at a fixed minimum; for example, with volumeScale 100,
            // a power of 0.3 becomes 0.55, which gives 55 and then 30 after the subtraction.
            if (powerDb < 0.55f) powerDb = 0.55f;
            SoundEngine.levelHistory[SoundEngine.frameCount] = (short)(powerDb * SoundEngine.volumeScale);
            SoundEngine.levelHistory[SoundEngine.frameCount] -= 25;

            SoundEngine.recordedSamples += frameLen;
            if (SoundEngine.callback != null) {
                // frameCount is only incremented afterwards, so the callback receives the index of
                // the frame just stored.
                SoundEngine.callback.onLevelsUpdate(SoundEngine.frameCount, heartVal, SoundEngine.btSoundProc.getBeatMin(SoundEngine.frameCount * 16));
            }
            SoundEngine.frameCount++;
        }
    }
}
