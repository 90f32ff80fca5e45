// Test sound maker for the stand-in phone: writes a synthetic heartbeat WAV (8000 Hz, mono, 16-bit),
// an S1 and an S2 burst (20-200 Hz) per beat over a little noise, so no recordings need to be kept.
package phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class HeartWav {

    public static File write(File f, int bpm, int seconds, boolean uneven) throws IOException {
        int rate = 8000;
        short[] s = new short[rate * seconds];
        Random r = new Random(bpm * 31L + seconds);
        double[] v = new double[s.length];
        for (int i = 0; i < v.length; i++) v[i] = r.nextGaussian() * 150;
        double period = 60.0 / bpm;
        // uneven: each gap varies by up to +-25 %
        for (double t = 0.25; t < seconds; t += period * (uneven ? 0.75 + 0.5 * r.nextDouble() : 1)) {
            burst(v, t, 0.08, 45, 11000, rate);                              // S1: low, longer
            burst(v, t + Math.min(0.32, period * 0.4), 0.05, 80, 7000, rate); // S2: higher, shorter
        }
        for (int i = 0; i < s.length; i++) s[i] = (short) Math.max(-32767, Math.min(32767, v[i]));
        ByteBuffer b = ByteBuffer.allocate(44 + s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + s.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(s.length * 2);
        for (short x : s) b.putShort(x);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b.array());
        }
        return f;
    }

    // a tone of hz and 2.2*hz under a sin^2 envelope
    private static void burst(double[] v, double at, double len, double hz, double amp, int rate) {
        int a = (int) (at * rate), m = (int) (len * rate);
        for (int i = 0; i < m && a + i < v.length; i++) {
            double w = Math.sin(Math.PI * i / m), t = (double) i / rate;
            v[a + i] += amp * w * w * (Math.sin(2 * Math.PI * hz * t) + 0.4 * Math.sin(2 * Math.PI * hz * 2.2 * t));
        }
    }
}
