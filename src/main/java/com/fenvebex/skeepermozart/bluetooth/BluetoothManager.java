/*
 * Keeps one shared connection state for a paired headset device and switches the device's mode
 * over one of two paths. initialize fetches the adapter, checks bonded devices and asks for a
 * headset profile proxy; ProfileListener and the onDeviceConnected/onDeviceDisconnected handlers
 * then set headsetConnected, device and connectedAddress. setMode and startSco use an RFCOMM
 * socket while useRfcomm is true, and otherwise toggle Bluetooth SCO audio through AudioManager.
 * The context passed to initialize must implement ProfileCallback, because events are cast to it.
 */
package com.fenvebex.skeepermozart.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.widget.Toast;

import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.SoundEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothManager {

    /**
     * It is volatile so the double-checked locking in getInstance hands other threads a fully
     * built instance.
     */
    private volatile static BluetoothManager instance = null;
    /**
     * A device matches in isSkeeperDevice only when its name equals this one, ignoring case, and
     * the first eight characters of its address equal deviceAddressPrefix.
     */
    private final String deviceName = "Skeeper Mozart";
    private final String deviceAddressPrefix = "00:0B:D5";

    public BluetoothAdapter adapter = null;
    public BluetoothDevice device = null;
    public @SuppressLint("NewApi")
    BluetoothProfile.ServiceListener profileListener;
    /**
     * This holds the address of the device last marked connected; onDeviceDisconnected acts only
     * on a disconnect from this address. It is package-visible so ProfileListener can set it.
     */
    String connectedAddress;
    public Context context;
    public boolean autoConnectEnabled = true;

    /**
     * This connection flag is set by this class and by ProfileListener. setMode returns false
     * while it is false, and connectSocket waits for it.
     */
    private boolean headsetConnected = false;

    public AudioManager audioManager = null;
    /**
     * This chooses the path: true for the RFCOMM socket, false for SCO audio. initialize resets it
     * from AppSettings.audioForce, and a throw on the second socket attempt sets it to false.
     */
    public boolean useRfcomm = true;

    private BluetoothSocket socket = null;
    /**
     * This is the last mode confirmed by a socket reply. initialize sets it to -1, so the first
     * setMode call for any mode is tried.
     */
    public int mode = 0;

    private BluetoothManager()
    {
        // The listener holds a reference back to this instance and writes its fields when the
        // headset proxy arrives.
        profileListener = new ProfileListener(this);
    }

    public static BluetoothManager getInstance() {
        if (instance == null) {
            synchronized (BluetoothManager.class) {
                if (instance == null) {
                    instance = new BluetoothManager();
                }
            }
        }

        return instance;
    }


    /**
     * Opens and connects the RFCOMM socket. It first waits up to three rounds of 200 ms for a
     * connected headset with a known device, then tries a secure and an insecure socket on the
     * same service UUID, three connects each. It returns false only when the headset is not seen
     * in time or the second socket attempt throws, and true otherwise.
     */
    private @SuppressLint("NewApi")
    boolean connectSocket() {
        int tries=0;
        for ( ; tries<3; tries++ ) {
            if ( isHeadsetConnected() && device != null )
                break;
            try {
            Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // tries reaches 3 only when no round saw a connected headset, because the break leaves it
        // below 3.
        if ( tries == 3 )
            return false;

        // First the secure RFCOMM socket, then the insecure one
        for(int i=0; i<2; i++) {
            try {
                // A previous socket, connected or not, is closed before the field is replaced.
                if ( socket != null ) {
                    socket.close();
                }
                // Discovery is cancelled before each socket is created, since a running scan slows
                // connects down.
                adapter.cancelDiscovery();
                if ( i == 0 ) {
                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                } else
                {
                    socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }
                if(socket != null) {
                    tries = 0;
                    for(; tries<3; tries++) {
                        socket.connect();
                        Thread.sleep(200);
                        if( socket.isConnected()) {
                            Log.d("BtDebug", "$ BT sock connect success "+i);
                            // Setting i past 1 ends the outer loop, so the insecure socket is not
                            // tried once the secure one connected.
                            i = 999;
                            break;
                        }
                    }
                    if(tries == 3) {
                        Log.d("BtDebug", "!Mozart connect fail");
                    }
                }
            } catch (IOException ex) {
                Log.d("BtDebug", "!Mozart connect EXCEPTION "+i);
                // A failure on the secure attempt falls through to the insecure one. A failure on
                // the insecure one switches to the SCO path. Because audioForce is set, a later
                // initialize also keeps useRfcomm false.
                if(i != 0) {
                    useRfcomm = false;
                    AppSettings.audioForce = true;
                    AppSettings.audioForceLocked = true;
                    SoundEngine.applyInputGain();
                    return false;
                }
            } catch (InterruptedException e1) {
            }
        }

        return true;
    }

    /**
     * Starts a new session. The path comes from AppSettings.audioForce and mode becomes -1.
     * connectBondedDevices must run first because it fetches the adapter that requestHeadsetProxy
     * needs; the proxy callback later sets the flag that connectBondedDevices clears.
     */
    public void initialize(Context context, boolean autoConnect) {

        useRfcomm = !AppSettings.audioForce;

        this.context = context;
        autoConnectEnabled = autoConnect;
        mode = -1;

        connectBondedDevices();
        requestHeadsetProxy();

    }


    public void setHeadsetConnected(boolean status) {
        headsetConnected = status;
    }

    /**
     * Switches the device to newMode and returns true when the command went through either path.
     * Only modes 0 to 3 are handled, and only while the headset is connected; asking for the
     * current mode returns false at once. On the socket path mode is updated only when the device
     * replies; on the SCO path it is left unchanged.
     */
    public @SuppressLint("NewApi") boolean setMode(int newMode) {
        boolean bResult = false;

        if ( newMode == mode )
            return false;

        if ( isHeadsetConnected() ) {

            if ( newMode == 2 || newMode == 0 || newMode == 1 ||
                    newMode == 3 ) {


                if ( useRfcomm ) {
                    bResult = connectSocket();
                    if (bResult) {
                        // The result is reset so it reflects the exchange below, not only the
                        // connect.
                        bResult = false;
                        try {
                            if (socket != null && socket.isConnected()) {

                                byte[] buf = new byte[200];
                                InputStream inStream = socket.getInputStream();
                                OutputStream outStream = socket.getOutputStream();

                                outStream.flush();
                                if (newMode == 2)
                                    buf[0] = 'F'; // 'F'etal...
                                else
                                    buf[0] = 'B'; // 'B'ell...
                                outStream.write(buf, 0, 1);

                                int availableBytes = 0;
                                int waitCount = 0;

                                // This polls for a reply up to five times, 100 ms apart, about
                                // half a second in all, then goes on with whatever has arrived.
                                while (true) {
                                    availableBytes = inStream.available();
                                    if (availableBytes == 0) {
                                        if (waitCount < 5) {
                                            Thread.sleep(100);
                                            waitCount++;
                                        } else
                                            break;
                                    } else
                                        break;
                                }

                                if (availableBytes > 0) {
                                    // At most 200 bytes are read and only the first is checked.
                                    // mode is recorded for any reply, whether or not it is the
                                    // expected byte.
                                    inStream.read(buf, 0, availableBytes > buf.length ? buf.length : availableBytes);

                                    if (newMode == 2) {
                                        if (buf[0] == 'G') {
                                            Log.d("BtDebug", "Mozart 모드 세팅 : Fetal");
                                        }
                                    } else {
                                        if (buf[0] == 'C') {
                                            Log.d("BtDebug", "Mozart 모드 세팅 : Bell");
                                        }
                                    }
                                    mode = newMode;
                                }

                                // Streams and socket are closed after each command, so every
                                // setMode call connects again through connectSocket.
                                inStream.close();
                                outStream.close();
                                socket.close();
                                bResult = true;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }


                // This runs when useRfcomm was false from the start, or became false inside
                // connectSocket during this same call.
                if (!useRfcomm && bResult == false) {
                    if (audioManager == null)
                        ensureAudioManager();

                    // The mode is signalled by toggling SCO: two start/stop cycles 500 ms apart
                    // for any mode, plus a third for mode 2. The calling thread blocks for 1.5 s,
                    // or 2.5 s for mode 2.
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);

                    try {
                        Thread.sleep(500);

                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);

                        Thread.sleep(500);

                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                        Thread.sleep(500);
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);

                        if (newMode == 2) {
                            Thread.sleep(500);

                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                            Thread.sleep(500);
                            audioManager.stopBluetoothSco();
                            audioManager.setBluetoothScoOn(false);
                        }

                        bResult = true;
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }



        return bResult;
    }

    /**
     * Returns true when the name and address prefix both match. A match also resets the sound
     * processor's low-gain mode and default input gain for the current path, so this check has
     * side effects.
     */
    public boolean isSkeeperDevice(BluetoothDevice device)
    {

        boolean b = false;

        String name = device.getName();
        String addr = device.getAddress().toString();
        if ( name != null && addr != null ) {
            b = name.compareToIgnoreCase(deviceName) == 0 &&
                    addr.substring(0, 8).compareToIgnoreCase(deviceAddressPrefix) == 0;


            if ( b ) {
                String s = addr.substring(9);

                if (s.startsWith("10:28")) {
                    Integer.parseInt(s.substring(6),16);
                }

                SoundEngine.btSoundProc.SetLowGainMode(false);
                SoundEngine.btSoundProc.SetInputGainDefault(useRfcomm);
            }
        }

        return b;
    }

    /**
     * Handles a connect broadcast. For a matching device not yet marked connected, it shows a
     * toast, records the device and address, and sets the flag. A matching device that connects
     * while already connected is ignored, and the method returns false.
     */
    public boolean onDeviceConnected(Intent intent) {
        boolean bOK = false;

        BluetoothDevice dev = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (isSkeeperDevice(dev)) {

            if ( isHeadsetConnected() == false ) {
                Toast.makeText(context, "Mozart가 연결되었습니다", Toast.LENGTH_SHORT).show();
                if(useRfcomm == false && audioManager == null) {
                    ensureAudioManager();
                }

                setHeadsetConnected(true);
                device = dev;
                if(useRfcomm == false && audioManager == null) {
                    ensureAudioManager();
                }
                connectedAddress = dev.getAddress();
                Log.d("BtDebug", "-Device CONNECTED just now:"+connectedAddress);

                bOK = true;
            }

        }

        return bOK;
    }

    /**
     * Clears the connection flag and fetches the default adapter if it is not yet set. When
     * Bluetooth is off, the context is told through onProfileDisconnected. Bonded devices are
     * scanned only to log when the first matching one is not bonded; no connection is made here.
     */
    public void connectBondedDevices() {

        setHeadsetConnected(false);

        if ( adapter == null )
            adapter = BluetoothAdapter.getDefaultAdapter();

        if ( adapter == null ) {
            Log.d("BtDebug", "기기에 블루투스 아답터가 없습니다");
        } else {
            if (!adapter.isEnabled()) {
                Log.d("BtDebug", "블루투스가 활성화 되지 않았습니다");
                ((ProfileCallback) context).onProfileDisconnected(0);
            }
        }

        if ( adapter != null ) {
            Set<BluetoothDevice> devices;

            devices = adapter.getBondedDevices();
            if (devices.size() > 0) {
                for (BluetoothDevice current : devices) {
                    if (isSkeeperDevice(current)) {
                        if( current.getBondState() != BluetoothDevice.BOND_BONDED) {
                            Log.d("BtDebug", "Mozart 를 패어링 시켜주시기 바랍니다");
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only a disconnect from connectedAddress clears the flag; other devices dropping out return
     * false. The address is then set to an empty string, not null.
     */
    public boolean onDeviceDisconnected(Intent intent) {
        boolean bResult = false;

        if ( isHeadsetConnected() ) {

            BluetoothDevice dev = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String addr = dev.getAddress();
            Log.d("BtDebug", "-Device disconnected:"+addr);
            if(connectedAddress != null && connectedAddress.equals(addr)) {
                Toast.makeText(context, "Mozart 연결이 해제되었습니다", Toast.LENGTH_SHORT).show();
                setHeadsetConnected(false);
                connectedAddress = "";
                bResult = true;
            }
        }

        return bResult;
    }


    /**
     * Nothing happens when the adapter is missing or off, and in that case ProfileListener is not
     * called.
     */
    public @SuppressLint("NewApi") void requestHeadsetProxy() {
        if(adapter != null && adapter.isEnabled()) {
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        }
    }

    public void onScoStateChanged(Intent intent) {
        intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1 );
    }

    /**
     * Creates the AudioManager only on the SCO path and puts it in communication mode. On the
     * socket path it returns true without touching audioManager. useRfcomm is read through
     * getInstance, which is this same singleton.
     */
    boolean ensureAudioManager() {
        boolean bResult = false;

        if ( getInstance().useRfcomm )
            bResult = true;
        else {
            audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null)
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            bResult = audioManager != null ? true : false;
        }

        return bResult;
    }


    /**
     * Tears down whichever path is active. On the socket path it closes and drops the socket. On
     * the SCO path it sets audio back to normal mode, stops SCO if it is on, and drops the manager
     * so the next use creates a new one.
     */
    public void releaseAudio() {
        if(useRfcomm) {
            disconnectSocket();
            socket = null;
        } else {
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
                audioManager = null;
            }
        }
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    public @SuppressLint("NewApi") boolean isSocketConnected() {
        if(socket != null && socket.isConnected()) {
            return true;
        }
        return false;
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    /**
     * Starts the active path: a socket connect when useRfcomm is true, and otherwise SCO audio in
     * communication mode. If connectSocket switches to SCO on failure, the SCO branch runs in the
     * same call.
     */
    public void startSco() {
        boolean bResult = false;

        if ( useRfcomm )
            bResult = connectSocket();

        if (!useRfcomm && bResult == false) {
            if ( audioManager == null ) {
                ensureAudioManager();
            }

            if ( audioManager != null ) {

                if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager
                            .setMode(AudioManager.MODE_IN_COMMUNICATION);
                }

                audioManager.startBluetoothSco();
            }

        }
    }

    /**
     * On the SCO path this runs only while the headset is flagged connected. releaseAudio then
     * also resets the audio mode and sets audioManager to null.
     */
    public @SuppressLint("NewApi") void disconnectSocket() {
        if (useRfcomm) {
            if ( socket != null && socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if ( isHeadsetConnected() && audioManager != null ) {
            audioManager.stopBluetoothSco();
            releaseAudio();
        }
    }
}
