package com.fenvebex.skeepermozart.util;

/**
 * Receives what AppConfig captures, on its capture thread: each frame as its own array, then the
 * number of samples read.
 */
public abstract class AudioSink {
    public abstract void onAudioData(short[] frame);
    public abstract void onSampleCount(int count);
}
