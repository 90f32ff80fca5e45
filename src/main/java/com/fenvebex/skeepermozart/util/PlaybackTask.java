/*
 * Plays on a background thread through SoundEngine.audioTrack. It registers itself for position
 * callbacks, waits 50 ms, starts the track, then runs SoundEngine.playbackFill. Each periodic
 * callback runs SoundEngine.processLiveFrame. The completion hook does nothing.
 */
package com.fenvebex.skeepermozart.util;

import android.media.AudioTrack;
import android.os.AsyncTask;

class PlaybackTask extends AsyncTask<Void, Void, Void> implements AudioTrack.OnPlaybackPositionUpdateListener {
    @Override
    protected Void doInBackground(Void... params) {
        SoundEngine.audioTrack.setPlaybackPositionUpdateListener(this);
        // A callback arrives every 128 frames of playback, and each one drives one
        // processLiveFrame call.
        SoundEngine.audioTrack.setPositionNotificationPeriod(128);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        SoundEngine.audioTrack.play();

        SoundEngine.playbackFill();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onPlaybackFinished(result);
    }

    protected void onPlaybackFinished(Void result) {
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        SoundEngine.processLiveFrame();
    }
}
