/*
 * Streams the processed recording to SoundEngine.audioTrack in chunks on a background thread, then
 * releases the track. Before execution, ensureAudioTrack prepares the track. Position callbacks
 * report the playback head to stateListener while playing is true. When writing ends, because the
 * recording is exhausted, playing turns false or the track is gone, the task clears playing,
 * releases the track and notifies stateListener that playback finished.
 */
package com.fenvebex.skeepermozart.util;

import android.media.AudioTrack;
import android.os.AsyncTask;

class PlaybackWriteTask extends AsyncTask<Void, Void, Void> implements AudioTrack.OnPlaybackPositionUpdateListener {
    int bufferSize;

    @Override
    protected Void doInBackground(Void... params) {
        // Writing continues while playing is true. Setting paused pauses writing, with a re-check
        // every 50 ms.
        SoundEngine.playing = true;
        SoundEngine.paused = false;
        // This replaces the size returned by ensureAudioTrack in onPreExecute, which ran earlier
        // on the UI thread.
        bufferSize = 256;
        SoundEngine.audioTrack.setPlaybackPositionUpdateListener(this);
        SoundEngine.audioTrack.setPositionNotificationPeriod(bufferSize);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SoundEngine.audioTrack.play();
        // The buffer and the sample count are read once, so the task plays what was recorded when
        // it started.
        short[] audioData = SoundEngine.processedBuffer;
        int totalSamples = SoundEngine.recordedSamples;

        int writeOffset = 0;
        while (SoundEngine.playing && writeOffset < totalSamples && SoundEngine.audioTrack != null) {
            if (SoundEngine.paused) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // The last chunk stops at the end of the recording.
            SoundEngine.audioTrack.write(audioData, writeOffset, Math.min(bufferSize, totalSamples - writeOffset));
            // The offset moves a full chunk even after a short final write; for example, 600
            // samples are written as 256, 256 and 88, and the offset then reaches 768, which ends
            // the loop.
            writeOffset += bufferSize;
        }

        SoundEngine.playing = false;
        SoundEngine.releaseAudioTrack();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onWriteFinished(result);
    }

    @Override
    protected void onPreExecute() {
        bufferSize = SoundEngine.ensureAudioTrack(false);
        super.onPreExecute();
    }

    protected void onWriteFinished(Void result) {
        SoundEngine.stateListener.onPlaybackFinished();
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        if (SoundEngine.playing) {
            // The reported position runs one chunk ahead of the head; for example, a head at 1024
            // is reported as 1280.
            SoundEngine.stateListener.onPlaybackPosition(track.getPlaybackHeadPosition() + this.bufferSize);
        }
    }
}
