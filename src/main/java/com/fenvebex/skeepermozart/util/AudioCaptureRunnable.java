package com.fenvebex.skeepermozart.util;

/**
 * The capture loop of AppConfig: reads frames until the capture is stopped and hands each whole
 * frame to the sink.
 */
class AudioCaptureRunnable implements Runnable {
    final AppConfig owner;
    private final int frameSamples;
    private final AudioSink sink;

    AudioCaptureRunnable(AppConfig appConfig, int frameSamples1, AudioSink sink1) {
        this.owner = appConfig;
        this.frameSamples = frameSamples1;
        this.sink = sink1;
    }

    @Override
    public void run() {
        while (owner.capturing) {
            // A new array per frame: the sink keeps or changes it.
            short[] frame = new short[frameSamples];
            int read = 0;
            while (owner.capturing && read < frameSamples) {
                int r = owner.audioRecord.read(frame, read, frameSamples - read);
                if (r < 0) {
                    return;
                }
                read += r;
            }
            // Nothing is delivered once stop() has begun.
            if (!owner.capturing) {
                return;
            }
            sink.onAudioData(frame);
            sink.onSampleCount(read);
        }
    }
}
