/*
 * Receives the headset profile proxy that BluetoothManager requests and sets the manager's
 * connection state from it. On connect it checks only the first connected headset device, closes
 * the proxy, then reports connected or disconnected to the manager's context, which must implement
 * ProfileCallback.
 */
package com.fenvebex.skeepermozart.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;

class ProfileListener implements BluetoothProfile.ServiceListener {

    final BluetoothManager owner;

    ProfileListener(BluetoothManager bm) {
        owner = bm;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // The flag is cleared first, so every outcome except a matching first device is reported
        // as disconnected.
        owner.setHeadsetConnected(false);

        BluetoothHeadset headset = (BluetoothHeadset) proxy;
        List<BluetoothDevice> connected = headset.getConnectedDevices();
        if (connected.size() > 0) {
            owner.device = connected.get(0);
            // 일단 기기의 이름 혹은 MAC ADDRESS 로 확인 후 처리...
            if (owner.isSkeeperDevice(owner.device)) {
                owner.setHeadsetConnected(true);

                Log.d("BtDebug", "Mozart 를 감지하였습니다");

                if (!owner.useRfcomm && owner.audioManager == null) {
                    owner.ensureAudioManager();
                }

                owner.connectedAddress = owner.device.getAddress();
                Log.d("BtDebug", "-Device CONNECTED:" + owner.connectedAddress);
            }
        }

        // The proxy is closed here, before it is handed on to onProfileConnected.
        if (owner.adapter != null)
            owner.adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);

        if (owner.isHeadsetConnected()) {
            ((ProfileCallback) owner.context).onProfileConnected(profile, proxy);
        } else {
            ((ProfileCallback) owner.context).onProfileDisconnected(profile);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Losing the proxy service is treated as a disconnect.
        owner.setHeadsetConnected(false);
        ((ProfileCallback) owner.context).onProfileDisconnected(profile);
    }
}
