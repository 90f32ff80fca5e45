/*
 * Runs SoundEngine.playbackLoop on whichever thread executes this.
 */
package com.fenvebex.skeepermozart.util;

class ReleaseRunnable implements Runnable {
    @Override
    public void run() {
        SoundEngine.playbackLoop();
    }
}
