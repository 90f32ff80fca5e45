package com.fenvebex.skeepermozart.bluetooth;

import android.bluetooth.BluetoothProfile;

/**
 * This is implemented by the context given to BluetoothManager.initialize, which receives headset
 * profile events through it.
 */
public interface ProfileCallback {
    public void onProfileConnected(int profile, BluetoothProfile proxy);
    public void onProfileDisconnected(int profile);
}
