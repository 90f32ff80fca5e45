/*
 * Receives playback events: resume, pause, finish, and the current play position.
 */
package com.fenvebex.skeepermozart.util;

public interface PlaybackListener {
    void onPlaybackResumed();
    void onPlaybackFinished();
    void onPlaybackPaused();
    void onPlaybackPosition(int position);
}
