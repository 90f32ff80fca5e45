package com.fenvebex.skeepermozart.util;

/**
 * Receives the RMS, beat and level updates produced for each captured frame.
 */
public interface AnalysisListener {
    void onAnalysisStart();
    void onBeatMinUpdate(int rate);
    void onLevelsUpdate(int frameIndex, int heartRate, int beatMin);
    void onRmsUpdate(float rms);
}
