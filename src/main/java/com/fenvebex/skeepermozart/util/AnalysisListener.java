/*
 * Callbacks for recording progress: samples read, RMS, per-frame beat count and bpm, and stop.
 */
package com.fenvebex.skeepermozart.util;

public interface AnalysisListener {
    void onRecordingStopped();
    void onSamplesRead(int count);
    void onLevelsUpdate(int frameIndex, int beatCount, int bpm);
    void onRmsUpdate(float rms);
}
