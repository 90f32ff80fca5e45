/*
 * Runs SoundEngine.runBluetoothSession on whichever thread executes this.
 */
package com.fenvebex.skeepermozart.util;

class ResetRunnable implements Runnable {
    @Override
    public void run() {
        SoundEngine.runBluetoothSession();
    }
}
