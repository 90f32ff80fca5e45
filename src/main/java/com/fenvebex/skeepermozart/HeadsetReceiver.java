/*
 * Handles broadcasts about wired headsets, Bluetooth ACL links and SCO audio. Headset flags go
 * into static MainView fields, Bluetooth events go to the shared BluetoothManager, and the main
 * view's icon and dialogs are updated. The ACL connect path can block the receiving thread for up
 * to one second.
 */
package com.fenvebex.skeepermozart;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.SoundEngine;

/**
 * 헤드셋/블루투스 접속 상태 브로드 cast 를 받는 receiver
 */
class HeadsetReceiver extends BroadcastReceiver {

    final MainView mainView;

    HeadsetReceiver(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Wired headset plug: headsetPlugged tracks whether something is plugged in, and
        // headsetHasMic tracks whether it has a microphone.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // State 0 means unplugged; the microphone flag then keeps its previous value.
            if (intent.getExtras().getInt("state") == 0)    //no insert
            {
                MainView.headsetPlugged = false;
            } else    //exist
            {
                if (intent.getExtras().getInt("microphone") == 1) {
                    MainView.headsetHasMic = true;
                } else {
                    MainView.headsetHasMic = false;
                }
                MainView.headsetPlugged = true;
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            //최대 1초(100ms x 10) 대기
            int timeout = 0;
            // Polls in 100 ms steps while isHeadsetConnected() is true and stops as soon as it is
            // false, so a false first check leaves timeout at 0.
            while (timeout < 10) {
                if (!BluetoothManager.getInstance().isHeadsetConnected())
                    break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timeout++;
            }
            // A timeout of 10 means the check stayed true for all ten polls; the connect is then
            // ignored, and the manager and dialogs are left untouched.
            if (timeout != 10) {
                // RFCOMM is used only when audioForce is off; mode is reset to -1 before the
                // connect is handled.
                if (AppSettings.audioForce) {
                    BluetoothManager.getInstance().useRfcomm = false;
                } else
                    BluetoothManager.getInstance().useRfcomm = true;
                BluetoothManager.getInstance().mode = -1;
                // Only a connect the manager accepts reapplies the input gain and refreshes the
                // Bluetooth state; dialogs 4 and 5 close either way.
                if (BluetoothManager.getInstance().onDeviceConnected(intent)) {
                    SoundEngine.applyInputGain();
                    mainView.refreshBluetoothState(true);
                }
                mainView.hideDialog(4);
                mainView.hideDialog(5);
                Log.d("HanaYoon", "acl connect");
            }

            return;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            // Because it is read before onDeviceDisconnected, the recording state from before the
            // disconnect decides whether fragment 1 gets option 8192.
            boolean recState = SoundEngine.recording;    //Get info first
            Log.d("HanaYoon", "@@bluetooth disconnect");
            if (BluetoothManager.getInstance().onDeviceDisconnected(intent)) {
                if (recState) {
                    mainView.fragments[1].showOption(8192);
                }
                mainView.refreshBluetoothState(false);
                // Dialog 5 opens only for a disconnect the manager accepts, while dialog 4 closes
                // in every case.
                mainView.showProgressOrDisconnectDialog(5);
            }
            mainView.hideDialog(4);
            return;
        } else if (!(BluetoothManager.getInstance().useRfcomm) && (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction()))) {
            BluetoothManager.getInstance().onScoStateChanged(intent);
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                Log.d("HanaYoon", "+SCO connect");
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                Log.d("HanaYoon", "-SCO disconnect");
            }
        }
    }
}
