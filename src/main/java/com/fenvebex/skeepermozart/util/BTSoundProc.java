package com.fenvebex.skeepermozart.util;

import java.util.Arrays;

/**
 * Heart sound filter and beat detector for 8000 Hz mono input in frames of 128 samples (16 ms).
 * A sound is a rise of the frame energy (dB) above an adaptive floor and peak. A sound counts as a
 * beat only after the refractory time, which is chosen from the recent sounds so that the second
 * heart sound (S2) of each beat is left out.
 */
public class BTSoundProc
{
    private static final int EVENTS = 32;
    private static final int INTERVALS = 32;
    // Candidate refractory times in frames, 0.16 s to 0.9 s.
    private static final int[] REFRACTORY = {10, 12, 14, 16, 19, 22, 26, 30, 35, 41, 48, 56};
    private static volatile boolean abnormal = false;
    private boolean heart = true;
    private float inputGain = 1.0f;
    private float lowGain = 1.0f;
    private final double[][] coef = new double[4][];
    private final double[][] state = new double[4][4];
    private final float[] power = new float[3];
    private int frame;
    private int clipRun;
    private boolean calibrated;
    private boolean armed;
    private float floor;
    private float peak;
    private float lastDb;
    private int calFrames;
    private float refractory;
    private float lastBeat;
    private final float[] events = new float[EVENTS];
    private final float[] levels = new float[EVENTS];
    private int eventCount;
    private final float[] intervals = new float[INTERVALS];
    private int intervalCount;
    private int regCount;
    private volatile boolean clearRegularity;
    private volatile int beatCount;
    private volatile int latestPoint = -1;
    private volatile float medianInterval;
    private volatile float regularity0;
    private volatile float regularity1;
    private volatile float rmsPower;

    public BTSoundProc() {
        BTReset(true, 1);
    }

    public static float calcPower(short[] buf, int len) {
        double sum = 0.0d;
        for (int i = 0; i < len; i++) {
            sum += buf[i] * buf[i];
        }
        return len > 0 ? (float) (sum / len) : 0.0f;
    }
    public static float meanSquare(short[] buf, int len) {
        return calcPower(buf, len);
    }
    public static int limitSample(float v) {
        // Clamps to ±32760 like the rest of the code, so the sample fits in a short.
        return (int) Math.max(-32760.0f, Math.min(32760.0f, v));
    }
    // True while the input has been clipping for a second or more.
    public static boolean getAbnormalInput() {
        return abnormal;
    }

    /**
     * Heart (true) filters 20 to 200 Hz, fetal (false) 35 to 250 Hz. n is always 1. Everything
     * is reset: beat count, latest beat, regularity.
     */
    public void BTReset(boolean heart, int n) {
        this.heart = heart;
        float low = heart ? 20.0f : 35.0f;
        float high = heart ? 200.0f : 250.0f;
        // Fourth-order Butterworth high-pass then low-pass, two sections each.
        for (int k = 0; k < 4; k++) {
            coef[k] = design(k < 2 ? low : high, k % 2 == 0 ? 0.5412f : 1.3066f, k < 2);
            Arrays.fill(state[k], 0.0d);
        }
        Arrays.fill(power, 0.0f);
        frame = clipRun = calFrames = eventCount = intervalCount = regCount = beatCount = 0;
        abnormal = calibrated = clearRegularity = false;
        armed = true;
        // Before enough sounds are seen: 0.35 s for a heart, 0.24 s for a fetus (up to 250 bpm).
        refractory = heart ? 22.0f : 15.0f;
        latestPoint = -1;
        lastBeat = medianInterval = regularity0 = regularity1 = rmsPower = 0.0f;
    }
    public void SetInputGainDefault(boolean useRfcomm) {
        // The RFCOMM stream is gained to RMS 5000, SCO and mic to 2000 (SoundEngine.adjustGain).
        inputGain = useRfcomm ? 1.0f : 2.5f;
    }
    public void SetLowGainMode(boolean low) {
        lowGain = low ? 0.5f : 1.0f;
    }
    public void ClearRegularity() {
        regularity0 = 0.0f;
        regularity1 = 0.0f;
        // The processing thread drops the collected intervals on its next frame.
        clearRegularity = true;
    }

    // Filters one frame into out (full scale is about ±1); returns the beats since BTReset.
    public int ApplyBiquadGetHB(short[] in, float[] out, boolean headsetPlugged) {
        int clipped = 0;
        double sum = 0.0d;
        float g = inputGain * lowGain;
        for (int i = 0; i < in.length; i++) {
            if (in[i] >= 32000 || in[i] <= -32000) {
                clipped++;
            }
            float y = (float) filter(state, in[i]) * g;
            out[i] = y / 32768.0f;
            sum += y * y;
        }
        // 62 frames in a row with clipping is about 1 s.
        clipRun = clipped >= 4 ? clipRun + 1 : 0;
        abnormal = clipRun >= 62;
        float ms = (float) (sum / in.length);
        // 1.3 * log10(1 + rms): full scale gives 5.86, silence 0.
        rmsPower = (float) (1.3d * Math.log10(1.0d + Math.sqrt(ms)));
        if (clearRegularity) {
            clearRegularity = false;
            regCount = 0;
        }
        detect(frameDb(ms));
        frame++;
        return beatCount;
    }
    public void ApplyBiquadPost(float[] in, short[] out) {
        // The same gains the caller uses when it scales the frame itself.
        float gain = heart ? 33600.0f : 27750.0f;
        for (int i = 0; i < in.length; i++) {
            out[i] = (short) limitSample(in[i] * gain);
        }
    }
    // Calibration: the filters settle and the quietest level becomes the noise floor.
    public void ApplyBiquadOnly(short[] in) {
        double sum = 0.0d;
        for (int i = 0; i < in.length; i++) {
            double y = filter(state, in[i]);
            sum += y * y;
        }
        float db = frameDb((float) (sum / in.length));
        floor = calFrames++ == 0 ? db : Math.min(floor, db);
    }
    public void InitBiquadOtherParam() {
        // Detection starts from the calibration floor, if there was a calibration.
        calibrated = calFrames > 0;
    }
    // Filters count samples of in into out (may be the same buffer) with its own filter state.
    public void ApplyBiquadRawAudioMode(short[] in, short[] out, int count) {
        double[][] s = new double[4][4];
        int n = Math.min(count, Math.min(in.length, out.length));
        for (int i = 0; i < n; i++) {
            out[i] = (short) limitSample((float) filter(s, in[i]));
        }
    }

    public float getRMSPower() {
        return rmsPower;
    }
    // Regularity in percent: 0 from the spread of the intervals, 1 from successive differences.
    public float getRegularity(int which) {
        return which == 0 ? regularity0 : regularity1;
    }
    public int getBeatMin(int elapsedMs) {
        float m = medianInterval;
        if (m > 0.0f) {
            return Math.round(60000.0f / (m * 16.0f));
        }
        return elapsedMs > 0 ? beatCount * 60000 / elapsedMs : 0;
    }
    public int getLatestHBPoint() {
        return latestPoint;
    }

    private static double[] design(float f, float q, boolean highPass) {
        // RBJ biquad at 8000 Hz, normalised: b0, b1, b2, a1, a2.
        double w = 2.0d * Math.PI * f / 8000.0d;
        double cs = Math.cos(w);
        double alpha = Math.sin(w) / (2.0d * q);
        double a0 = 1.0d + alpha;
        double b1 = highPass ? -(1.0d + cs) : 1.0d - cs;
        double b0 = Math.abs(b1) / 2.0d;
        return new double[]{b0 / a0, b1 / a0, b0 / a0, -2.0d * cs / a0, (1.0d - alpha) / a0};
    }
    private double filter(double[][] s, double x) {
        for (int k = 0; k < 4; k++) {
            double[] c = coef[k];
            double[] z = s[k];
            double y = c[0] * x + c[1] * z[0] + c[2] * z[1] - c[3] * z[2] - c[4] * z[3];
            z[1] = z[0];
            z[0] = x;
            z[3] = z[2];
            z[2] = y;
            x = y;
        }
        return x;
    }
    private float frameDb(float ms) {
        // Mean power of the last three frames, in dB.
        power[2] = power[1];
        power[1] = power[0];
        power[0] = ms;
        return (float) (10.0d * Math.log10(1.0d + (power[0] + power[1] + power[2]) / 3.0f));
    }
    private void detect(float db) {
        if (frame < 16) {
            // The filters settle. The peak, and without calibration the floor, start here.
            floor = calibrated ? Math.min(floor, db) : db;
            peak = db;
        }
        // The floor follows the minimum and rises 3 dB/s; the peak follows the maximum and falls
        // 2.5 dB/s.
        floor = Math.min(db, floor + 0.05f);
        peak = Math.max(db, peak - 0.04f);
        float span = peak - floor;
        float threshold = floor + 0.45f * span;
        // A sound needs 12 dB over the floor.
        if (armed && frame >= 16 && span >= 12.0f && db >= threshold) {
            armed = false;
            float part = Math.min(1.0f, Math.max(0.0f, (threshold - lastDb) / Math.max(db - lastDb, 0.001f)));
            levels[eventCount % EVENTS] = db;
            onSound(frame - 1 + part);
        } else if (db < floor + 0.25f * span) {
            armed = true;
        } else if (!armed && eventCount > 0) {
            // The loudness of the sound is its highest level.
            levels[(eventCount - 1) % EVENTS] = Math.max(levels[(eventCount - 1) % EVENTS], db);
        }
        lastDb = db;
    }
    private void onSound(float t) {
        events[eventCount++ % EVENTS] = t;
        if (eventCount >= 8) {
            refractory = chooseRefractory();
        }
        if (beatCount > 0 && t - lastBeat < refractory) {
            return;
        }
        if (beatCount > 0) {
            // Regularity waits until the refractory time has been chosen from the sounds.
            addInterval(t - lastBeat, eventCount > 9);
        }
        lastBeat = t;
        // The sound began in the previous frame, which keeps the index below the current frame.
        latestPoint = frame - 1;
        beatCount++;
    }
    /**
     * Tries each candidate on the recent sounds and takes the shortest one whose beats are nearly
     * as even, in interval and loudness, as the best; a shorter one would count S2 too.
     */
    private float chooseRefractory() {
        int n = Math.min(eventCount, EVENTS);
        float[] ev = new float[n];
        float[] lv = new float[n];
        for (int j = 0; j < n; j++) {
            ev[j] = events[(eventCount - n + j) % EVENTS];
            lv[j] = levels[(eventCount - n + j) % EVENTS];
        }
        float[] spread = new float[REFRACTORY.length];
        float[] median = new float[REFRACTORY.length];
        float[] iv = new float[n];
        float best = Float.MAX_VALUE;
        for (int c = 0; c < REFRACTORY.length; c++) {
            int m = 0;
            int last = 0;
            int k = 0;
            float loud = 0.0f;
            for (int j = 1; j < n; j++) {
                if (ev[j] - ev[last] >= REFRACTORY[c]) {
                    iv[m++] = ev[j] - ev[last];
                    // The newest sound has not reached its highest level yet.
                    if (m > 1 && j < n - 1) {
                        loud += Math.abs(lv[j] - lv[last]);
                        k++;
                    }
                    last = j;
                }
            }
            spread[c] = Float.MAX_VALUE;
            // The first interval may start at an S2, so it is left out. S1 and S2 that alternate
            // in loudness add about 0.1 for 4 dB.
            if (m >= 3) {
                median[c] = median(iv, 1, m);
                spread[c] = deviation(iv, 1, m, median[c]) / median[c] + loud / Math.max(k, 1) / 40.0f;
                best = Math.min(best, spread[c]);
            }
        }
        for (int c = 0; c < REFRACTORY.length; c++) {
            if (spread[c] <= best * 1.6f + 0.03f) {
                return Math.max(REFRACTORY[c], 0.6f * median[c]);
            }
        }
        return refractory;
    }
    private void addInterval(float iv, boolean regular) {
        intervals[intervalCount++ % INTERVALS] = iv;
        if (regular) {
            regCount++;
        }
        int n = Math.min(intervalCount, INTERVALS);
        float[] last = new float[n];
        for (int j = 0; j < n; j++) {
            last[j] = intervals[(intervalCount - n + j) % INTERVALS];
        }
        // BPM from the median of the last 16 intervals.
        if (intervalCount >= 2) {
            medianInterval = median(last, Math.max(0, n - 16), n);
        }
        int r = Math.min(regCount, n);
        if (r >= 3) {
            float m = median(last, n - r, n);
            float diff = 0.0f;
            for (int j = n - r + 1; j < n; j++) {
                diff += Math.abs(last[j] - last[j - 1]);
            }
            regularity0 = clamp(100.0f - 300.0f * deviation(last, n - r, n, m) / m);
            regularity1 = clamp(100.0f - 200.0f * diff / (r - 1) / m);
        }
    }
    private static float median(float[] a, int from, int to) {
        float[] s = Arrays.copyOfRange(a, from, to);
        Arrays.sort(s);
        int n = s.length;
        return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2.0f;
    }
    private static float deviation(float[] a, int from, int to, float m) {
        float sum = 0.0f;
        for (int j = from; j < to; j++) {
            sum += Math.abs(a[j] - m);
        }
        return sum / (to - from);
    }
    private static float clamp(float v) {
        return Math.max(0.0f, Math.min(100.0f, v));
    }
}
