package com.fenvebex.skeepermozart.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * AudioRecord capture, mono 16-bit, read on a background thread in frames handed to an AudioSink.
 * audioSource is the MediaRecorder.AudioSource to use (-1 until chosen); bufferMultiplier
 * multiplies the minimum buffer size.
 */
public class AppConfig {
    public static int audioSource = -1;
    public static int bufferMultiplier = 0;
    AudioRecord audioRecord = null;
    private Thread captureThread = null;
    volatile boolean capturing = false;

    public void start(int sampleRate, int frameSamples, AudioSink sink) {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferMultiplier > 0) {
            bufferSize *= bufferMultiplier;
        }
        audioRecord = new AudioRecord(audioSource == -1 ? MediaRecorder.AudioSource.DEFAULT : audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        capturing = true;
        captureThread = new Thread(new AudioCaptureRunnable(this, frameSamples, sink), "AudioRecord Thread");
        captureThread.start();
    }

    /**
     * Ends the capture. When it returns, the thread has ended and no frame will follow.
     */
    public void stop() {
        capturing = false;
        if (audioRecord != null) {
            // Stopping also releases a read that is waiting for data.
            audioRecord.stop();
        }
        if (captureThread != null) {
            try {
                captureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            captureThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
