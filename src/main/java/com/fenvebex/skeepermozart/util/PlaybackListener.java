package com.fenvebex.skeepermozart.util;

/**
 * Receives playback state changes and head positions from the playback tasks.
 */
public interface PlaybackListener {
    void onPlaybackPause();
    void onPlaybackStart();
    void onPlaybackStop();
    void onPlaybackPosition(int position);
}
