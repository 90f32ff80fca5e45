// Stand-in for the stethoscope device on the Robolectric phone: a bonded, connected Bluetooth headset
// (name and address as the app expects) that speaks the one-byte serial protocol over RFCOMM and
// streams a WAV file as 16-bit little-endian 8000 Hz samples in real time; on the SCO path the same
// sound reaches AudioRecord. Register Device and Adapter as shadows (Start does).
package phone;

import android.Manifest;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

public class Stethoscope {
    public static final String NAME = "Skeeper Mozart", ADDRESS = "00:0B:D5:12:34:56";
    static volatile boolean on;
    static volatile short[] sound = new short[8000];
    static int pos;
    /** What the device did, for the runner to print. */
    static final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();

    /** The phone's side: Bluetooth on, permissions granted, AudioRecord hears the device. */
    static void setupPhone(android.app.Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH,
                Manifest.permission.RECORD_AUDIO);
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        ShadowAudioRecord.setSourceProvider(r -> new Mic(r));
    }

    public static void on(Context app, File wav) throws IOException {
        sound = read(wav);
        BluetoothDevice d = device();
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter()))
                .setBondedDevices(new HashSet<>(Collections.singletonList(d)));
        on = true;
        events.add("on, sounds " + wav.getName() + " (" + sound.length / 8000 + " s, looped)");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    }

    public static void off(Context app) {
        on = false;
        events.add("off");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
    }

    static BluetoothDevice device() {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice s = Shadow.extract(d);
        s.setName(NAME);
        s.setBondState(BluetoothDevice.BOND_BONDED);
        return d;
    }

    static synchronized short next() {
        short[] s = sound;
        return s[pos++ % s.length];
    }

    /** A new RFCOMM socket; with the device on, the device serves it until it is closed. */
    static BluetoothSocket socket(BluetoothDevice d) {
        BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
        if (!on || !ADDRESS.equals(d.getAddress())) {
            try {
                s.close(); // nobody answers: connect() fails
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return s;
        }
        ShadowBluetoothSocket ss = Shadow.extract(s);
        Thread t = new Thread(() -> serve(s, ss.getOutputStreamSink(), ss.getInputStreamFeeder()), "Stethoscope");
        t.setDaemon(true);
        t.start();
        return s;
    }

    // 'B' -> 'C' bell, 'F' -> 'G' fetal, 'S' -> 'T' then samples, 'A' ack, 'E' -> 'F' end
    private static void serve(BluetoothSocket s, InputStream cmd, OutputStream out) {
        boolean seen = false, streaming = false;
        long t0 = 0, sent = 0;
        int acks = 0;
        ByteArrayOutputStream pend = new ByteArrayOutputStream(); // what the radio has yet to deliver
        try {
            while (on) {
                if (s.isConnected()) seen = true;
                else if (seen) break; // closed by the phone
                while (cmd.available() > 0) {
                    int c = cmd.read();
                    int answer = c == 'B' ? 'C' : c == 'F' ? 'G' : c == 'S' ? 'T' : c == 'E' ? 'F' : 0;
                    if (c == 'A') {
                        acks++;
                        continue;
                    }
                    if (answer != 0) pend.write(answer);
                    events.add("got '" + (char) c + "'" + (answer != 0 ? ", answered '" + (char) answer + "'" : "")
                            + (c == 'B' ? " (bell mode)" : c == 'F' ? " (fetal mode)" : c == 'S' ? ", streaming"
                            : c == 'E' && streaming ? " after " + sent / 8000 + " s, " + acks + " acks" : ""));
                    if (c == 'S') {
                        streaming = true;
                        t0 = System.nanoTime();
                        sent = acks = 0;
                    } else if (c == 'E') {
                        streaming = false;
                    }
                }
                for (long due = (System.nanoTime() - t0) * 8000 / 1_000_000_000L; streaming && sent < due; sent++) {
                    if (pend.size() > 3200) continue; // the phone does not read: samples are lost
                    short v = next();
                    pend.write(v);
                    pend.write(v >> 8);
                }
                // a pipe write blocks once its 1024 bytes are full, so only what fits goes
                byte[] p = pend.toByteArray();
                int n = Math.min(p.length, 1024 - s.getInputStream().available());
                out.write(p, 0, n);
                out.flush(); // wakes a waiting reader
                pend.reset();
                pend.write(p, n, p.length - n);
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            events.add("link ended: " + e.getMessage());
        }
    }

    /** What AudioRecord hears: the device's sound while it is on, silence otherwise, paced in real time. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        final int rate;
        final long t0 = System.nanoTime();
        long done;

        Mic(AudioRecord r) {
            rate = r.getSampleRate();
        }

        @Override
        public int readInShortArray(short[] a, int off, int n, boolean blocking) {
            long wait = t0 + (done + n) * 1_000_000_000L / rate - System.nanoTime();
            try {
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < n; i++) a[off + i] = on ? next() : 0;
            done += n;
            return n;
        }
    }

    /** A WAV file as 8000 Hz mono 16-bit samples (first channel; 8- or 16-bit input). */
    static short[] read(File f) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int ch = 1, rate = 8000, bytes = 2;
        b.position(12);
        while (b.remaining() >= 8) {
            byte[] id = new byte[4];
            b.get(id);
            int len = b.getInt(), p = b.position();
            if (new String(id).equals("fmt ")) {
                ch = b.getShort(p + 2);
                rate = b.getInt(p + 4);
                bytes = b.getShort(p + 14) / 8;
            } else if (new String(id).equals("data")) {
                int frames = Math.min(len, b.remaining()) / (ch * bytes);
                short[] s = new short[(int) ((long) frames * 8000 / rate)];
                for (int i = 0; i < s.length; i++) {
                    int at = p + (int) ((long) i * rate / 8000) * ch * bytes;
                    s[i] = bytes == 2 ? b.getShort(at) : (short) (((b.get(at) & 255) - 128) << 8);
                }
                if (s.length == 0) break;
                return s;
            }
            b.position(Math.min(b.limit(), p + len + (len & 1)));
        }
        throw new IOException("no sound in " + f);
    }

    /** The phone's Bluetooth device: each RFCOMM socket is new and reaches the stethoscope. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice real;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return socket(real);
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return socket(real);
        }
    }

    /** The phone's adapter: the headset proxy answers later on the main thread, and closing it calls nobody back, as on a phone. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener l, int profile) {
            if (profile != BluetoothProfile.HEADSET) return false;
            BluetoothHeadset h = Shadow.newInstanceOf(BluetoothHeadset.class);
            if (on) ((ShadowBluetoothHeadset) Shadow.extract(h)).addConnectedDevice(device());
            new Handler(Looper.getMainLooper()).post(() -> l.onServiceConnected(profile, h));
            return true;
        }

        @Implementation
        protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
        }
    }
}
