/*
 * Builds synthetic 8000 Hz heart-sound recordings and checks the rate, beat count and regularity
 * that BTSoundProc reports after they are fed through it in 128-sample frames. heartbeat() lays S1
 * and S2 bursts from burst() over seeded Gaussian noise, and process() pushes the result frame by
 * frame into a freshly reset BTSoundProc. process() leaves the last ApplyBiquadGetHB result in the
 * shared field beats, and each later call overwrites it, so a test must read it straight after the
 * matching process() call, as the first test does with adultBeats.
 */
package com.fenvebex.skeepermozart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Feeds 30 s of synthetic heart sound frame by frame, as SoundEngine.processRecording does.
 */
public class BTSoundProcTest
{
    /**
     * 30 s at 8000 samples a second is 240000 samples, exactly 1875 frames of 128, so the copy in
     * process() never runs past the end.
     */
    private static final int SAMPLES = 30 * 8000;
    private int beats;

    /**
     * Per beat an S1 burst (45 + 95 Hz, 100 ms) and, systole seconds later, a softer S2 (70 +
     * 150 Hz, 70 ms), over noise of RMS 60. jitter varies each interval by up to ±jitter.
     */
    private static short[] heartbeat(double bpm, double systole, double jitter, double peak) {
        // One seeded stream feeds both the interval jitter and the noise, so every run builds the
        // same signal; nextDouble is drawn once per beat even with jitter 0.
        Random random = new Random(7);
        double[] x = new double[SAMPLES];
        // At 72 bpm and no jitter each step is 60 / 72 ≈ 0.833 s, giving beats at 0.3, 1.133 …
        // 29.47 s, 36 in all; at 140 bpm the step is 0.429 s and 70 fit; jitter 0.25 spreads a
        // step over 0.625 to 1.04 s.
        for (double t = 0.3; t < 30.0; t += 60.0 / bpm * (1.0 + jitter * (2.0 * random.nextDouble() - 1.0))) {
            burst(x, t, 0.1, 45.0, 95.0, peak);
            burst(x, t + systole, 0.07, 70.0, 150.0, peak * 0.7);
        }
        short[] pcm = new short[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            // Clipping before the cast makes a sample saturate instead of wrapping to the other
            // sign, which matters at gain 3, where bursts alone reach 30000.
            pcm[i] = (short) Math.max(-32767.0, Math.min(32767.0, x[i] + 60.0 * random.nextGaussian()));
        }
        return pcm;
    }
    private static void burst(double[] x, double start, double length, double f1, double f2, double peak) {
        int from = (int) (start * 8000.0);
        int n = (int) (length * 8000.0);
        for (int i = 0; i < n && from + i < x.length; i++) {
            double t = i / 8000.0;
            // Hann window, 0 at the first sample and 1 at i = n / 2; for S1, n = 800, so the peak
            // falls 400 samples (50 ms) in.
            double window = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / n);
            x[from + i] += peak * window * (0.6 * Math.sin(2.0 * Math.PI * f1 * t) + 0.4 * Math.sin(2.0 * Math.PI * f2 * t));
        }
    }
    private BTSoundProc process(short[] pcm, boolean heart) {
        BTSoundProc proc = new BTSoundProc();
        proc.BTReset(heart, 1);
        short[] frame = new short[128];
        float[] out = new float[128];
        for (int offset = 0; offset < pcm.length; offset += 128) {
            System.arraycopy(pcm, offset, frame, 0, 128);
            // Only the count returned for the last frame survives; the tests read it as the total
            // for the recording.
            beats = proc.ApplyBiquadGetHB(frame, out, true);
        }
        return proc;
    }

    @Test
    public void adultAndFetalRatesOverTheDeviceAmplitudeRange() {
        for (double gain : new double[]{0.3, 1.0, 3.0}) {
            BTSoundProc adult = process(heartbeat(72, 0.33, 0.0, 10000 * gain), true);
            int adultBeats = beats;
            BTSoundProc fetal = process(heartbeat(140, 0.19, 0.0, 10000 * gain), false);
            System.out.printf("gain %.1f: adult %d bpm %d beats regularity %.1f; fetal %d bpm %d beats regularity %.1f%n", gain, adult.getBeatMin(SAMPLES / 8), adultBeats, adult.getRegularity(0), fetal.getBeatMin(SAMPLES / 8), beats, fetal.getRegularity(0));
            // Int arguments with a third argument select the double overload with a tolerance, so
            // 69 to 75 bpm passes.
            assertEquals(72, adult.getBeatMin(SAMPLES / 8), 3);
            assertEquals(140, fetal.getBeatMin(SAMPLES / 8), 3);
            // One beat per S1 + S2 pair: 36 and 70 beats in 30 s.
            assertEquals(36, adultBeats, 2);
            assertEquals(70, beats, 3);
            assertTrue(adult.getRegularity(0) > 90 && fetal.getRegularity(0) > 90);
        }
    }

    @Test
    public void unevenIntervalsGiveLowerRegularity() {
        BTSoundProc even = process(heartbeat(72, 0.33, 0.0, 10000), true);
        BTSoundProc uneven = process(heartbeat(72, 0.33, 0.25, 10000), true);
        System.out.printf("regularity even %.1f/%.1f, uneven %.1f/%.1f, uneven rate %d bpm%n", even.getRegularity(0), even.getRegularity(1), uneven.getRegularity(0), uneven.getRegularity(1), uneven.getBeatMin(SAMPLES / 8));
        assertTrue(uneven.getRegularity(0) < even.getRegularity(0) - 20);
        assertTrue(uneven.getRegularity(1) < even.getRegularity(1) - 20);
        assertEquals(72, uneven.getBeatMin(SAMPLES / 8), 6);
    }

    @Test
    public void silenceGivesNoBeats() {
        short[] noise = new short[SAMPLES];
        Random random = new Random(3);
        for (int i = 0; i < SAMPLES; i++) {
            noise[i] = (short) (60.0 * random.nextGaussian());
        }
        for (short[] pcm : new short[][]{new short[SAMPLES], noise}) {
            BTSoundProc proc = process(pcm, true);
            assertEquals(0, beats);
            assertEquals(0, proc.getBeatMin(SAMPLES / 8));
            assertTrue(proc.getLatestHBPoint() < 0);
            assertEquals(0.0f, proc.getRegularity(0), 0.0f);
        }
    }
}
