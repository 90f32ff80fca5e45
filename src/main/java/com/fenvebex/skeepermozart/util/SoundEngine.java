/*
 * Records heart sound at 8000 Hz, either as a raw 16-bit byte stream over an RFCOMM socket or
 * through an AppConfig capture started with 128-sample frames and an AudioSink. It runs the sound
 * in 128-sample frames through BTSoundProc to fill per-frame heart-rate, level and beat-marker
 * arrays. All state is static and shared between the caller, the Bluetooth transfer, the playback
 * workers and the analysis methods, so the counters byteCount, writeEnd, startOffset,
 * recordedSamples and processedCount act as cursors into byteBuffer, rawBuffer and
 * processedBuffer. A session runs startRecording, then endCalibration to leave the gain-measuring
 * phase, then stopAndSave, which stops capture, releases the AudioTrack and writes a WAV file.
 * Stored recordings are run again through the same frame pipeline by loadAndProcess and
 * processRecording.
 */
package com.fenvebex.skeepermozart.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.model.BabyProfile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SoundEngine
{
    /**
     * Non-null only while a non-RFCOMM capture runs: startRecording creates and starts it,
     * stopAndSave stops and clears it, and getState reports 1 while it exists.
     */
    private static AppConfig appConfig = null;
    static AudioTrack audioTrack = null;
    static AnalysisListener callback = null;
    static PlaybackListener stateListener = null;
    /**
     * AudioTrack minimum buffer in bytes, where zero means not yet queried. It survives
     * releaseAudioTrack, so the query and the volume change in ensureAudioTrack happen once per
     * process.
     */
    private static int minBufferSize = 0;
    /**
     * Private and never filled in this class, so it stays all zeros; playbackFill writes its first
     * 128 entries whenever it needs silence.
     */
    private static short[] silenceBuffer = null;
    /**
     * Sample index into rawBuffer of the next frame playbackLoop sends to the track;
     * startRecording resets it on the non-RFCOMM path.
     */
    private static int playbackOffset = 0;
    /**
     * Audio session the current equalizer is bound to; attachEqualizer compares against it to
     * decide whether to reuse or replace the effect.
     */
    private static int equalizerSessionId;
    private static Thread playingThread = null;
    private static Thread dataRecorderThread = null;
    public static boolean paused = false;
    public static boolean playing = false;
    public static boolean calibrationDone = false;
    public static int recordedSamples;
    public static int frameCount;
    public static BTSoundProc btSoundProc = new BTSoundProc();
    static int rmsWriteIndex;
    static int rmsSampleCount;
    public static float compressionGain = 1.0f;
    public static boolean saveReady = false;
    static float rmsSum = 0.0f;
    /**
     * Ring of the last 125 frame values from calcPower, 125 frames of 128 samples being 2 seconds
     * at 8000 Hz. rmsSum and rmsWriteIndex track it, and adjustGain sorts it in place.
     */
    static float[] rmsHistory = new float[125];
    static float rmsMin;
    static float rmsPeak;
    public static boolean saveToFile = true;
    public static boolean debugFlag = true;
    /**
     * 480000 samples is 60 seconds at 8000 Hz; stopAndSave writes its first writtenSamples entries
     * as 16-bit PCM.
     */
    public static short[] saveBuffer = new short[480000];
    public static int writtenSamples;
    public static int mode = 0;
    /**
     * Bytes received so far into byteBuffer by runBluetoothSession; both the calibration and the
     * live phase append at this index.
     */
    private static int byteCount = 0;
    /**
     * Byte offset in byteBuffer of the next 256-byte frame processLiveFrame will decode.
     * startRecording sets it to the buffer length so no frame qualifies before calibration ends.
     */
    private static int writeEnd = 0;
    /**
     * Byte offset where the live recording begins; (writeEnd - startOffset) / 2 is the sample
     * index of the next frame, and (byteCount - startOffset) / 2 the sample count put into the WAV
     * header.
     */
    private static int startOffset = 0;
    /**
     * Samples written to processedBuffer by processFrame, 128 per frame; playbackFill compares it
     * with recordedSamples to know how much processed audio is ready.
     */
    private static int processedCount = 0;
    /**
     * 1120000 bytes hold 560000 16-bit samples, 70 seconds at 8000 Hz. Index 0 also serves as the
     * one-byte command buffer for the socket, and the first 44 bytes are written as a placeholder
     * WAV header.
     */
    private static byte[] byteBuffer = new byte[1120000];
    public static boolean recording = false;
    public static boolean finished = true;
    public static boolean discardRecord = false;
    /**
     * One frame: 128 samples, 256 bytes, 16 ms at 8000 Hz. processRecording and processLiveFrame
     * fill it before calling processFrame.
     */
    private static short[] frameBuffer = new short[128];
    static float[] floatFrame = new float[128];
    /**
     * Indexed by modeIndex: 28000 for every mode except 2, and 2500 for mode 2.
     */
    static final float[] scaleTable = {28000.0f, 2500.0f};
    public static float volumeScale = 100.0f;
    public static int hrOffset = 100;
    static int modeIndex = 0;
    public static boolean playSilence = false;
    public static boolean fixedGain = false;
    static short[] outputFrame = new short[128];
    private static AudioSink sink = new AudioDataProcessor();
    private static Equalizer equalizer = null;
    public static BassBoost bassBoost = null;
    public static short[] rawBuffer = new short[480000];
    public static short[] processedBuffer = new short[480000];
    /**
     * One entry per frame: 480000 samples / 128 gives 3750 frames, indexed by frameCount.
     */
    public static short[] levelHistory = new short[3750];
    public static short[] heartRates = new short[3750];
    public static int[] beatMarkers = new int[3750];
    public static PlaybackWriteTask listenTask;
    public static PlaybackTask processTask;

    /**
     * Pushes one frame's value into the 125-slot window and returns that frame's RMS, not the
     * window average.
     */
    protected static float updateRmsWindow(short[] buf, int len) {
        float rms = BTSoundProc.calcPower(buf, len);
        rmsSampleCount++;
        rmsSum += rms;
        // Subtracting the slot's old value before overwriting it keeps rmsSum equal to the sum of
        // all 125 slots, which resetRms starts at zero.
        rmsSum -= rmsHistory[rmsWriteIndex];
        rmsHistory[rmsWriteIndex++] = rms;
        if (rmsWriteIndex >= 125) {
            rmsWriteIndex = 0;
        }
        // The window keeps the value from calcPower and the caller receives its square root, so
        // 250000 returns 500.
        return (float) Math.sqrt(rms);
    }
    /**
     * Fires onRecordingStopped at most once per recording because the flag is cleared right after;
     * a second call finds recording false and does nothing.
     */
    public static void stopRecording() {
        if (recording) {
            if (callback != null) {
                callback.onRecordingStopped();
            }
            recording = false;
        }
    }

    /**
     * Mode 2 selects the second scaleTable entry and the 11.1 factor in processFrame; any other
     * mode selects the first entry and 1.2.
     */
    private static void setModeIndex(int mode) {
        if (mode == 2) {
            modeIndex = 1;
        } else {
            modeIndex = 0;
        }
    }
    /**
     * Re-runs the first recordedSamples of rawBuffer through processFrame one 128-sample frame at
     * a time, refilling processedBuffer, heartRates, levelHistory and, when showHbind is on,
     * beatMarkers. frameCount restarts at 0 and indexes those arrays. If recordedSamples is not a
     * multiple of 128, the last frame also carries the rawBuffer samples just past it.
     */
    public static void processRecording(int mode, boolean keepSetup) {
        frameCount = 0;
        setModeIndex(mode);
        // headsetPlugged is forced true, unless keepSetup is set, so that processFrame takes the
        // post-filter path. The saved value is restored afterwards.
        boolean savedSetup = MainView.headsetPlugged;
        // The filter state is reset before the loop so results depend only on the stored samples;
        // the first argument is false only for mode 2.
        btSoundProc.BTReset(mode != 2, 1);
        if (!keepSetup) {
            MainView.headsetPlugged = true;
        }
        processedCount = 0;
        if (AppSettings.showHbind) {
            Arrays.fill(beatMarkers, 0);
        }
        // Only the first 250 entries are cleared; every later index up to the last frame is
        // overwritten by processFrame.
        Arrays.fill(heartRates, 0, 250, (short) 0);
        Arrays.fill(levelHistory, 0, 250, (short) 0);
        int prevBeatLevel = 0;
        int offset = 0;
        while (offset < recordedSamples) {
            System.arraycopy(rawBuffer, offset, frameBuffer, 0, 128);
            int beatLevel = processFrame(offset);
            if (AppSettings.showHbind && prevBeatLevel != beatLevel) {
                // A marker is written only when the beat level differs from the previous frame's,
                // in the slot after the latest heartbeat point; a negative index skips it.
                int idx = btSoundProc.getLatestHBPoint();
                if (idx >= 0) {
                    beatMarkers[idx + 1] = beatLevel;
                    int regularity0 = (int) (btSoundProc.getRegularity(0) + 0.5f);
                    int regularity1 = (int) (btSoundProc.getRegularity(1) % 200.0f + 0.5f);
                    // Packs one int per beat: beat level in the low 16 bits, the first regularity in
                    // bits 16 to 23 and the second (taken mod 200) in bits 24 to 31. For
                    // example, level 2 with regularities 90 and 80 gives 0x505A0002. The first
                    // only fits its byte up to 255.
                    beatMarkers[idx + 1] = (regularity0 << 16) | (regularity1 << 24) | beatMarkers[idx + 1];
                }
                prevBeatLevel = beatLevel;
            }
            frameCount++;
            offset += 128;
        }
        processedCount = 0;
        MainView.headsetPlugged = savedSetup;
    }
    /**
     * Stores the listener that pausePlayback and resumePlayback call without a null check, so this
     * must run before either; it then starts a PlaybackWriteTask.
     */
    public static void startListen(PlaybackListener listener) {
        stateListener = listener;
        listenTask = new PlaybackWriteTask();
        listenTask.execute();
    }
    /**
     * Resets the frame counter, sample count, filter, gain and RMS window, then starts capture.
     * Over RFCOMM in mode 0 it prepares the byte-stream cursors and the data recorder thread;
     * otherwise it starts an AppConfig capture at 8000 Hz in 128-sample frames.
     */
    public static void startRecording(AnalysisListener cb) {
        callback = cb;
        frameCount = 0;
        recordedSamples = 0;
        recording = true;
        // The filter is reset with a first argument that is false in baby mode.
        btSoundProc.BTReset(!BabyProfile.isBabyMode(), 1);
        compressionGain = 1.0f;
        resetRms();
        if (AppSettings.showHbind) {
            Arrays.fill(beatMarkers, 0);
        }
        // RFCOMM streaming applies only to mode 0; any other mode, or mode 0 without RFCOMM, uses
        // the AppConfig capture.
        if (mode == 0 && BluetoothManager.getInstance().useRfcomm) {
            byteCount = 0;
            // Setting writeEnd to the buffer length makes byteCount - writeEnd negative, so
            // processLiveFrame does nothing until runBluetoothSession moves writeEnd after
            // calibration.
            writeEnd = byteBuffer.length;
            startOffset = 0;
            processedCount = 0;
            // stopAndSave waits up to 3 seconds for runBluetoothSession to set this back to true.
            finished = false;
            // A new thread starts only when none is held; stopAndSave drops the reference so the
            // next recording starts another.
            if (dataRecorderThread == null) {
                dataRecorderThread = new Thread(new ResetRunnable(), "DataRecorder Thread");
                dataRecorderThread.start();
            }
            ensureAudioTrack(true);
        } else {
            appConfig = new AppConfig();
            playbackOffset = 0;
            if (mode == 0) {
                // Mode 0 without RFCOMM uses Bluetooth SCO; stopAndSave disconnects the socket for
                // this mode.
                BluetoothManager.getInstance().startSco();
            } else if (AppSettings.hbVibration) {
                AppSettings.hbVibration = false;
            }
            // writtenSamples is the count stopAndSave saves; it is cleared only when saving is on.
            if (saveToFile) {
                writtenSamples = 0;
            }
            appConfig.start(8000, 128, sink);
            // Passing true creates a track only if none exists and then starts the matching
            // playback worker.
            ensureAudioTrack(true);
        }
    }
    /**
     * Loads up to 480000 samples from rawSamples into rawBuffer and reprocesses them; with null it
     * reprocesses whatever rawBuffer and recordedSamples already hold.
     */
    public static void loadAndProcess(ShortBuffer rawSamples, int mode, boolean keepSetup) {
        int count = 480000;
        if (rawSamples != null) {
            int limit = rawSamples.limit();
            // A 100000-sample buffer copies 100000 and a 600000-sample one copies only the first
            // 480000. Since count comes from limit, the buffer must be at position 0 or get throws
            // BufferUnderflowException.
            if (limit <= 480000) {
                count = limit;
            }
            rawSamples.get(rawBuffer, 0, count);
            recordedSamples = count;
        }
        processRecording(mode, keepSetup);
    }
    /**
     * Filters the frame in frameBuffer, stores this frame's heart rate and level at index
     * frameCount and its output samples in processedBuffer at sample index offset, and returns the
     * beat level from the heartbeat detector. Callers advance frameCount themselves.
     */
    private static int processFrame(int offset) {
        int beatLevel = btSoundProc.ApplyBiquadGetHB(frameBuffer, floatFrame, MainView.headsetPlugged);
        // The first filtered value is scaled into a rate: in baby mode 0.001 gives 60 + hrOffset,
        // so 160 with the default offset; other modes use 140000, so 0.001 gives 240.
        if (BabyProfile.isBabyMode()) {
            heartRates[frameCount] = (short) ((floatFrame[0] * 60000.0f) + hrOffset);
        } else {
            heartRates[frameCount] = (short) ((floatFrame[0] * 140000.0f) + hrOffset);
        }
        // With the headset flag set the post filter writes outputFrame; otherwise a fixed gain
        // applies, 28000 * 1.2 = 33600 for most modes and 2500 * 11.1 = 27750 for mode 2, each
        // sample passing limitSample before the cast.
        if (MainView.headsetPlugged) {
            btSoundProc.ApplyBiquadPost(floatFrame, outputFrame);
        } else {
            int i;
            int si = modeIndex;
            float scale = si == 1 ? 11.1f : 1.2f;
            for (i = 0; i < 128; i++) {
                floatFrame[i] = floatFrame[i] * (scaleTable[si] * scale);
                outputFrame[i] = (short) BTSoundProc.limitSample(floatFrame[i]);
            }
        }
        System.arraycopy(outputFrame, 0, processedBuffer, offset, 128);
        processedCount += 128;
        float power = btSoundProc.getRMSPower();
        // Power is floored at 0.55, so with the default volumeScale of 100 the stored level is at
        // least 55.
        if (power < 0.55f) {
            power = 0.55f;
        }
        levelHistory[frameCount] = (short) (power * volumeScale);
        return beatLevel;
    }

    /**
     * Creates the AudioTrack when none exists or minBufferSize is not positive, and returns the
     * minimum buffer size in bytes. Without RFCOMM and with mayChangeOutputMode it uses the
     * voice-call stream and starts the playing thread; otherwise it uses the music stream with an
     * equalizer, and with RFCOMM starts a PlaybackTask. An existing track is left as is and no
     * worker starts.
     */
    @SuppressLint({"NewApi"})
    static int ensureAudioTrack(boolean mayChangeOutputMode) {
        if (!(audioTrack != null && minBufferSize > 0)) {
            if (minBufferSize == 0) {
                // 8000 Hz. Half the byte size is the size in shorts.
                minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                silenceBuffer = new short[((minBufferSize / 2) + 10)];
                AudioManager am = (AudioManager) MainView.mainActivity.getSystemService(Context.AUDIO_SERVICE);
                // Sets media volume to three quarters of its maximum, rounded down by integer
                // division, so a maximum of 15 gives 11.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3) / 4, 0);
            }
            if (mayChangeOutputMode && !BluetoothManager.getInstance().useRfcomm) {
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            } else {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
            }
            // The equalizer goes only on the music-stream track, the same condition that chose
            // STREAM_MUSIC above.
            if (!mayChangeOutputMode || BluetoothManager.getInstance().useRfcomm) {
                attachEqualizer(audioTrack.getAudioSessionId());
                if (equalizer != null) {
                    // getBandLevelRange returns the minimum and maximum level, so the last element
                    // is the maximum: bands 0 and 1 are raised to it and band 2 is set to 0.
                    short[] equalizerLevels = equalizer.getBandLevelRange();
                    int i = equalizerLevels.length;
                    equalizer.setBandLevel((short) 0, equalizerLevels[i - 1]);
                    equalizer.setBandLevel((short) 1, equalizerLevels[i - 1]);
                    equalizer.setBandLevel((short) 2, (short) 0);
                    equalizer.setEnabled(true);
                }
            }
            // Passing false only creates the track; no worker is started.
            if (mayChangeOutputMode) {
                if (BluetoothManager.getInstance().useRfcomm) {
                    processTask = new PlaybackTask();
                    processTask.execute();
                } else {
                    playingThread = new Thread(new ReleaseRunnable(), "RxToTxPlaying Thread");
                    playingThread.start();
                }
            }
        }
        return minBufferSize;
    }

    /**
     * Ends the calibration phase: runBluetoothSession's calibration loop and playbackFill's first
     * loop both wait on this flag. Over RFCOMM runBluetoothSession reinitialises the filter
     * parameters itself after that loop, so it is done here only otherwise.
     */
    public static void endCalibration() {
        calibrationDone = true;
        if (!BluetoothManager.getInstance().useRfcomm) {
            btSoundProc.InitBiquadOtherParam();
        }
    }
    /**
     * Returns 1 while a capture is active (connected RFCOMM socket, or an AppConfig instance),
     * else 0 with no track, 3 when paused and 2 when a track exists and is not paused. An RFCOMM
     * socket that is not connected falls through to the track checks.
     */
    @SuppressLint({"NewApi"})
    public static int getState() {
        if (BluetoothManager.getInstance().useRfcomm) {
            if (BluetoothManager.getInstance().getSocket() != null && BluetoothManager.getInstance().getSocket().isConnected()) {
                return 1;
            }
        } else if (appConfig != null) {
            return 1;
        }
        if (audioTrack == null) {
            return 0;
        }
        if (paused) {
            return 3;
        }
        return 2;
    }
    /**
     * Keeps one Equalizer per audio session: it reuses the current one for the same session,
     * releases it when the session differs, and creates a new one at priority 0. If creation
     * throws, the error is logged and equalizer stays null, which ensureAudioTrack checks.
     */
    @SuppressLint({"NewApi"})
    private static void attachEqualizer(int id) {
        if (equalizer == null || id != equalizerSessionId) {
            if (!(id == equalizerSessionId || equalizer == null)) {
                equalizer.release();
                equalizer = null;
            }
            try {
                equalizer = new Equalizer(0, id);
                equalizerSessionId = id;
            } catch (IllegalArgumentException e) {
                Log.e("SongKei", "getEqualizer() Equalizer not found exception: " + e);
            } catch (UnsupportedOperationException e2) {
                Log.e("SongKei", "getEqualizer() Effect library not loaded exception: " + e2);
            }
        }
    }
    /**
     * Chooses compressionGain from the loudest frames of the calibration window and returns
     * whether the result may be kept. With fixedGain it is 1. Otherwise it starts from the profile
     * scale and is recomputed only when not on RFCOMM or the profile level is below 50, and only
     * once more than 125 frames have filled the window.
     */
    public static boolean adjustGain() {
        boolean save = true;
        if (fixedGain) {
            compressionGain = 1.0f;
        } else {
            compressionGain = BabyProfile.current.scale;
            if (!BluetoothManager.getInstance().useRfcomm || BabyProfile.current.level < 50) {
                // Sorting ascending puts the largest value at 124 and the third largest at 122,
                // which drives the gain; the ring order is lost, and resetRms clears the window at
                // the next startRecording.
                Arrays.sort(rmsHistory);
                Log.d("SongKei", String.format(">> max0,1,2 sqrt:%f,%f,%f    c:%d", Math.sqrt(rmsHistory[124]), Math.sqrt(rmsHistory[123]), Math.sqrt(rmsHistory[122]), rmsSampleCount));
                saveReady = false;
                // With 125 frames or fewer the gain stays at the profile scale and true is
                // returned.
                if (rmsSampleCount > 125) {
                    if (rmsHistory[122] > 0.0f) {
                        if (BluetoothManager.getInstance().useRfcomm) {
                            // Gain times the RMS equals 5000: a third-largest value of 1000000 has
                            // RMS 1000 and gives gain 5.0, which is out of range.
                            compressionGain = (float) (5000.0d / Math.sqrt(rmsHistory[122]));
                            float computedGain = compressionGain;
                            // Out of range means at most 0.075 or at least 4.0. Each such result
                            // uses up one level. When the level reaches zero, the scale goes
                            // back to 1.
                            if (0.075f >= computedGain || computedGain >= 4.0f) {
                                Log.d("SongKei", String.format("--comp:%.4f,users:%.3f,ratio:%.2f", compressionGain, BabyProfile.current.scale, computedGain));
                                if (BabyProfile.current.level > 0) {
                                    BabyProfile.current.level--;
                                    if (BabyProfile.current.level == 0) {
                                        BabyProfile.current.scale = 1.0f;
                                    }
                                }
                                // An adult profile keeps the computed gain and returns false. Any
                                // other profile gets 0.8 or 3 times the scale.
                                if (!BabyProfile.isAdultMode()) {
                                    // A gain of exactly 4.0 or 0.075 matches neither test below
                                    // and is kept as computed.
                                    if (computedGain < 0.075f) {
                                        compressionGain = BabyProfile.current.scale * 0.8f;
                                    } else if (computedGain > 4.0f) {
                                        compressionGain = BabyProfile.current.scale * 3.0f;
                                    }
                                } else {
                                    save = false;
                                }
                            } else {
                                Log.d("SongKei", String.format("++comp:%.4f,users:%.3f,ratio:%.2f", compressionGain, BabyProfile.current.scale, computedGain));
                                // An in-range gain is clamped to 0.8 to 3.0, so 0.5 becomes 0.8.
                                if (computedGain < 0.8f) {
                                    compressionGain = 0.8f;
                                } else if (computedGain > 3.0f) {
                                    compressionGain = 3.0f;
                                }
                                // The profile is flagged for saving only when the gain is within
                                // 25% of its stored scale: gain 1.0 against scale 0.9 gives ratio
                                // 1.11 and sets saveReady.
                                float gainRatio = compressionGain / BabyProfile.current.scale;
                                if (0.75f < gainRatio && gainRatio < 1.25f) {
                                    saveReady = true;
                                    Log.d("SongKei", "++will be saved");
                                }
                            }
                        } else {
                            // Without RFCOMM the target is 2000: an RMS of 1000 gives gain 2.0,
                            // used without clamping.
                            compressionGain = (float) (2000.0d / Math.sqrt(rmsHistory[122]));
                            Log.d("SongKei", String.format("**comp:%.4f", compressionGain));
                        }
                    } else {
                        // A third-largest value of zero returns false and keeps the profile scale.
                        save = false;
                    }
                }
            }
        }
        return save;
    }
    /**
     * Time fields are joined by underscores rather than colons so the result can go into the WAV
     * file names built below.
     */
    @SuppressLint({"SimpleDateFormat"})
    public static String formatTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(new Date());
    }
    /**
     * Ends a recording. Clearing recording and callback first lets the transfer, live-frame and
     * playback loops stop and silences further callbacks. Over RFCOMM it waits for the transfer
     * and sets recordedSamples from the consumed bytes; otherwise it stops the capture, filters
     * the processed audio and writes saveBuffer to a WAV file on external storage.
     */
    public static void stopAndSave() {
        recording = false;
        callback = null;
        Log.d("SongKei", "$$ Stop record");
        if (mode == 0 && BluetoothManager.getInstance().useRfcomm) {
            if (!finished) {
                // Polls for up to 15 × 200 ms = 3 seconds for runBluetoothSession to set finished,
                // then continues either way.
                for (int i = 0; i < 15; i++) {
                    if (finished) {
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("SongKei", "Stop..");
            }
            releaseAudioTrack();
            // Bytes consumed by processLiveFrame since startOffset, as samples: 25600 bytes give
            // 12800 samples, 100 frames.
            recordedSamples = (writeEnd - startOffset) / 2;
            Log.d("SongKei", String.format("_waveindex:%d", recordedSamples));
            // The thread is not joined, only forgotten, so startRecording can create a new one.
            if (dataRecorderThread != null) {
                dataRecorderThread = null;
            }

        } else {
            if (appConfig != null) {
                appConfig.stop();
                appConfig = null;
            }
            if (mode == 0) {
                BluetoothManager.getInstance().disconnectSocket();
            }
            releaseAudioTrack();
            // Filters processedBuffer in place over writtenSamples samples before the file is
            // written.
            btSoundProc.ApplyBiquadRawAudioMode(processedBuffer, processedBuffer, writtenSamples);
            if (saveToFile) {
                // The name joins the storage path, timestamp, device model and gain with three
                // decimals; the suffix comes from the profile type, with any type other than 0, 1
                // or 3 saved as Fetal.
                String prefix = String.format("%s/%s_[%s]_%.3f", Environment.getExternalStorageDirectory().getPath(), formatTimestamp(), Build.MODEL, compressionGain);
                String postfix;
                if (BabyProfile.current.type == 0) {
                    postfix = "_Man.wav";
                } else if (BabyProfile.current.type == 1) {
                    postfix = "_Woman.wav";
                } else if (BabyProfile.current.type == 3) {
                    postfix = "_Animal.wav";
                } else {
                    postfix = "_Fetal.wav";
                }
                String filename = prefix + postfix;
                // try-with-resources closes the stream on success and on failure; errors are only
                // printed.
                try (FileOutputStream outputStream = new FileOutputStream(filename)) {
                    byte[] wavHeader = WavWriter.createWavHeader(writtenSamples);
                    outputStream.write(wavHeader, 0, 44);
                    int i = 0;
                    byte[] header = new byte[2];
                    while (i < writtenSamples) {
                        // Each sample is written low byte first, as WAV PCM requires: -2 (0xFFFE)
                        // goes out as FE then FF.
                        header[0] = (byte) (saveBuffer[i] & 255);
                        header[1] = (byte) ((saveBuffer[i] & 65280) >> 8);
                        outputStream.write(header, 0, 2);
                        i++;
                    }
                } catch (FileNotFoundException e2) {
                    e2.printStackTrace();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }
    public static void pausePlayback() {
        paused = true;
        stateListener.onPlaybackPaused();
    }
    public static void resumePlayback() {
        paused = false;
        stateListener.onPlaybackResumed();
    }
    public static void resetFlags() {
        playing = false;
        paused = false;
    }
    /**
     * Clearing audioTrack also ends playbackLoop's loop and each playbackFill loop, which test it
     * on every pass; a second call does nothing.
     */
    public static void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public static void applyInputGain() {
        btSoundProc.SetInputGainDefault(BluetoothManager.getInstance().useRfcomm);
    }

    /**
     * playSilence makes playbackFill write silence in place of processed audio while still
     * advancing.
     */
    public static void toggleMute() {
        // Muting has an effect only over RFCOMM and while not playing.
        if (!playing && BluetoothManager.getInstance().useRfcomm) {
            playSilence = !playSilence;
        }
    }
    /**
     * Clears the RMS window; adjustGain relies on rmsSampleCount counting only frames since this
     * reset.
     */
    private static void resetRms() {
        rmsSum = 0.0f;
        rmsSampleCount = 0;
        rmsWriteIndex = 0;
        rmsMin = 1.0737418E9f;
        rmsPeak = 0.0f;
        Arrays.fill(rmsHistory, 0.0f);
    }
    /**
     * Runs the RFCOMM transfer: a start handshake with up to two attempts, a calibration phase
     * that buffers bytes and feeds the RMS window, a live phase that appends 240-byte reads for
     * processLiveFrame to decode, and an end handshake. Each return path sets finished to true,
     * which stopAndSave waits on, and when saving is on the received bytes go straight into a WAV
     * file whose header is patched at the end.
     */
    static void runBluetoothSession() {
        InputStream in = null;
        OutputStream out = null;
        FileOutputStream fos = null;
        int c = 0;
        int readCount = 0;
        for (int retry = 0; retry < 2; retry++) {
            try {
                BluetoothManager.getInstance().startSco();
                if (BluetoothManager.getInstance().isHeadsetConnected() && BluetoothManager.getInstance().isSocketConnected()) {
                    in = BluetoothManager.getInstance().getSocket().getInputStream();
                    out = BluetoothManager.getInstance().getSocket().getOutputStream();
                    // write 'S' to request the start of the transfer
                    byteBuffer[0] = 83;
                    out.flush();
                    out.write(byteBuffer, 0, 1);
                    // Waits up to 100 × 20 ms = 2 seconds for the reply to begin arriving.
                    int loopCount = 0;
                    while (true) {
                        c = in.available();
                        if (c != 0 || loopCount >= 100) {
                            break;
                        }
                        loopCount++;
                        Thread.sleep(20);
                    }
                    // Only the bytes already available are read, so the reply is judged by its
                    // first byte.
                    if (c > 0) {
                        readCount = in.read(byteBuffer, 0, c);
                    }
                    // the device answers 'T' when the transfer starts
                    if (byteBuffer[0] != 84) {
                        Log.d("SongKei", String.format("수신 시작 실패, read:%d, data:%d", readCount, byteBuffer[0]));
                        ((ProgressListener) MainView.mainActivity).onProgress(3, 0);
                        in.close();
                        out.close();
                        BluetoothManager.getInstance().disconnectSocket();
                        // The first failure waits 500 ms and retries; the second stops the
                        // recording and returns. Reaching the code after the loop therefore means
                        // the handshake succeeded and in and out are open.
                        if (retry == 0) {
                            Thread.sleep(500);
                        } else {
                            stopRecording();
                            finished = true;
                            return;
                        }
                    } else {
                        Log.d("SongKei", "수신 시작 성공");
                        ((ProgressListener) MainView.mainActivity).onProgress(1, 0);
                        break;
                    }
                } else {
                    ((ProgressListener) MainView.mainActivity).onProgress(4, 1);
                    BluetoothManager.getInstance().disconnectSocket();
                    stopRecording();
                    finished = true;
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                finished = true;
                return;
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                finished = true;
                return;
            }
        }
        try {
            if (saveToFile) {
                String prefix = String.format("%s/%s_[%s]_BD", Environment.getExternalStorageDirectory().getPath(), formatTimestamp(), Build.MODEL);
                String postfix;
                if (BabyProfile.current.type == 0) {
                    postfix = "_Man.wav";
                } else if (BabyProfile.current.type == 1) {
                    postfix = "_Woman.wav";
                } else if (BabyProfile.current.type == 3) {
                    postfix = "_Animal.wav";
                } else {
                    postfix = "_Fetal.wav";
                }
                // The first 44 bytes of byteBuffer go out as a placeholder header; the real one is
                // written over them when the transfer ends.
                fos = new FileOutputStream(prefix + postfix);
                fos.write(byteBuffer, 0, 44);
            }
            // Each pass re-runs the calibration loop, skipped once calibrationDone is set, and
            // resets startOffset and writeEnd 2048 bytes before the current byteCount, so bytes
            // received while discarding are left out of live processing.
            boolean ignoreStartData;
            do {
                // A snapshot of discardRecord: if discarding was on when this pass began and turns
                // off during the live loop, the pass ends and the do-while starts a new one.
                ignoreStartData = discardRecord;
                int i = 0;
                // Acknowledgements go out every 16000 received bytes, one second of 16-bit audio
                // at 8000 Hz.
                int lastAckAt = 16000;
                // Calibration phase. Data is buffered and, while the level is under 50, each 256
                // bytes feeds the RMS window. endCalibration() ends this phase.
                while (recording && !calibrationDone) {
                    // Waits up to 100 × 10 ms = 1 second for data; if recording ends first the
                    // wait stops early without counting as a timeout.
                    int timeoutCount = 0;
                    while (recording) {
                        c = in.available();
                        if (c != 0 || timeoutCount >= 100) {
                            break;
                        }
                        timeoutCount++;
                        Thread.sleep(10);
                    }
                    // Only a full second with no data counts as a timeout; it stops the recording,
                    // ending this loop and the live loop.
                    if (timeoutCount == 100) {
                        Log.d("SongKei", "bluetooth read timeout 1");
                        stopRecording();
                        break;
                    }
                    while (recording && c > 0) {
                        // Refuses a read that would reach the buffer end; setting calibrationDone
                        // as well ends the outer calibration loop.
                        if (byteCount + c >= 1120000) {
                            Log.d("SongKei", "bluetooth buffer overrun");
                            calibrationDone = true;
                            stopRecording();
                            break;
                        }
                        int read = in.read(byteBuffer, byteCount, c);
                        c -= read;
                        byteCount += read;
                        if (byteCount > lastAckAt) {
                            // write 'A' to acknowledge the received data
                            byteBuffer[0] = 65;
                            out.write(byteBuffer, 0, 1);
                            lastAckAt += 16000;
                        }
                    }
                    // i trails byteCount as the cursor of the next calibration frame, and at most
                    // one frame is analysed per pass, so the analysis can fall behind the data. A
                    // level of 50 or more skips it.
                    if (BabyProfile.current.level < 50 && byteCount - i >= 256) {
                        short[] frame = new short[128];
                        for (int frameOffset = 0; frameOffset < 128; frameOffset++) {
                            // Bytes are little-endian: 0x34 then 0x12 decode to 0x1234; the low
                            // byte is masked so its sign does not spread.
                            frame[frameOffset] = (short) ((byteBuffer[i + 1] << 8) | (byteBuffer[i] & 255));
                            i += 2;
                        }
                        if (callback != null) {
                            callback.onRmsUpdate(updateRmsWindow(frame, 128));
                        }
                        btSoundProc.ApplyBiquadOnly(frame);
                    }
                }
                // Filter parameters are reset once calibration ends; over RFCOMM endCalibration
                // leaves this to here.
                btSoundProc.InitBiquadOtherParam();
                // Live processing restarts 2048 bytes (1024 samples, 128 ms) before the end of the
                // buffered data: with 50000 bytes buffered, startOffset and writeEnd become 47952.
                // Those 2048 bytes also open the file, so the file holds the bytes from
                // startOffset to byteCount.
                if (byteCount > 2048) {
                    writeEnd = byteCount - 2048;
                    startOffset = byteCount - 2048;
                    if (fos != null) {
                        fos.write(byteBuffer, startOffset, 2048);
                    }
                } else {
                    startOffset = byteCount;
                    writeEnd = byteCount;
                }
                // Both cursors restart at zero: processLiveFrame fills processedBuffer from sample
                // 0 and playbackFill plays it from there.
                recordedSamples = 0;
                processedCount = 0;
                while (recording) {
                    // Keeps the read inside the buffer, as calibration does.
                    if (byteCount + 240 >= 1120000) {
                        stopRecording();
                        break;
                    }
                    // Each read asks for up to 240 bytes (120 samples); r is what actually arrived
                    // and is saved and counted as is.
                    int r = in.read(byteBuffer, byteCount, 240);
                    if (fos != null) {
                        fos.write(byteBuffer, byteCount, r);
                    }
                    byteCount += r;
                    if (byteCount > lastAckAt) {
                        out.write(byteBuffer, 0, 1);
                        lastAckAt += 16000;
                    }
                    // data read while discarding is dropped once the discard flag is cleared
                    if (ignoreStartData && !discardRecord) {
                        break;
                    }
                }
            } while (recording && ignoreStartData && !discardRecord);
            // The end handshake runs only if the headset and socket are still connected.
            if (BluetoothManager.getInstance().isHeadsetConnected() && BluetoothManager.getInstance().isSocketConnected()) {
                // write 'E' to end the transfer
                byteBuffer[0] = 69;
                // Up to 1000 pending bytes are skipped before the end command is sent.
                in.skip(1000);
                out.flush();
                out.write(byteBuffer, 0, 1);
                c = 1;
                int lastRead = 1;
                // Drains replies until a full second passes with nothing available; lastRead keeps
                // the size of the final chunk, so its last byte is the one checked below.
                while (c > 0) {
                    int timeout = 0;
                    while (true) {
                        c = in.available();
                        if (c != 0 || timeout >= 100) {
                            break;
                        }
                        timeout++;
                        Thread.sleep(10);
                    }
                    if (c > 0) {
                        in.read(byteBuffer, 0, c);
                        lastRead = c;
                    }
                }
                // the device answers 'F' when the transfer has ended
                if (byteBuffer[lastRead - 1] == 70) {
                    Log.d("SongKei", "발신 종료 성공");
                    ((ProgressListener) MainView.mainActivity).onProgress(2, 0);
                } else {
                    Log.d("SongKei", "발신 종료 실패");
                }
                in.close();
                out.close();
                BluetoothManager.getInstance().disconnectSocket();
            }
        } catch (IOException e4) {
            e4.printStackTrace();
            BluetoothManager.getInstance().disconnectSocket();
        } catch (InterruptedException e22) {
            e22.printStackTrace();
            BluetoothManager.getInstance().disconnectSocket();
        }
        // Set before the header patch, so stopAndSave can stop waiting while the file is still
        // being finished.
        finished = true;
        if (fos != null) {
            try {
                fos.flush();
                // Writes the real 44-byte header at offset 0 over the placeholder, with (byteCount
                // - startOffset) / 2 samples, matching the bytes written after it.
                FileChannel fc = fos.getChannel();
                fc.position(0);
                ByteBuffer header = ByteBuffer.wrap(WavWriter.createWavHeader((byteCount - startOffset) / 2));
                fc.write(header);
                fc.close();
                fos.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
    }
    /**
     * Decodes the next 256-byte frame past writeEnd into frameBuffer, applies the compression
     * gain, stores it in rawBuffer and runs it through processFrame. One frame is handled per
     * call, so it must be called repeatedly to keep up with the data.
     */
    static void processLiveFrame() {
        // Runs only after calibration has ended (calibrationDone) and at least one 256-byte frame
        // lies beyond writeEnd.
        if (recording && calibrationDone && byteCount - writeEnd >= 256) {
            // Sample index of the frame in rawBuffer and processedBuffer: writeEnd 2560 bytes past
            // startOffset gives sample 1280, the 11th frame.
            int samplePos = (writeEnd - startOffset) / 2;
            // Past 60 seconds the recording stops instead of writing beyond the 480000-sample
            // arrays.
            if (samplePos < 480000) {
                int off = writeEnd;
                for (int i = 0; i < 128; i++) {
                    frameBuffer[i] = (short) ((byteBuffer[off + 1] << 8) | (byteBuffer[off] & 255));
                    off += 2;
                }
                if (callback != null) {
                    // The RMS reported here is taken before the gain is applied.
                    callback.onRmsUpdate((float) Math.sqrt(BTSoundProc.calcPower(frameBuffer, 128)));
                }
                // Scaling with a clamp at ±32760: sample 20000 with gain 2.0 would be 40000 and is
                // stored as 32760.
                if (compressionGain != 1.0f) {
                    for (int i2 = 0; i2 < 128; i2++) {
                        float cv = ((float) frameBuffer[i2]) * compressionGain;
                        if (cv > 32760.0f) {
                            cv = 32760.0f;
                        } else if (cv < -32760.0f) {
                            cv = -32760.0f;
                        }
                        frameBuffer[i2] = (short) ((int) cv);
                    }
                }
                // While discarding, the frame is still filtered and counted but not stored in
                // rawBuffer.
                if (!discardRecord) {
                    System.arraycopy(frameBuffer, 0, rawBuffer, samplePos, 128);
                }
                int beatLevel = processFrame(samplePos);
                writeEnd += 256;
                if (callback != null) {
                    callback.onLevelsUpdate(frameCount, beatLevel, btSoundProc.getBeatMin(frameCount * 16));
                }
                frameCount++;
                return;
            }
            Log.d("SongKei", "$$4");
            stopRecording();
        }
    }
    /**
     * Plays rawBuffer at 8 times its amplitude, 128 samples at a time, following recordedSamples
     * as it grows and polling every 10 ms when no full frame is ready. It runs until audioTrack is
     * null, then clears the playback flags and releases what is left.
     */
    static void playbackLoop() {
        if (audioTrack != null) {
            audioTrack.play();
        }
        while (audioTrack != null) {
            if (recordedSamples - playbackOffset >= 128) {
                if (audioTrack != null) {
                    short[] playBuf = new short[128];
                    for (int i = 0; i < 128; i++) {
                        playBuf[i] = (short) (rawBuffer[playbackOffset + i] * 8);
                    }
                    audioTrack.write(playBuf, 0, 128);
                }
                playbackOffset += 128;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        resetFlags();
        releaseAudioTrack();
    }
    /**
     * Feeds the RFCOMM playback track from processedBuffer, using recordedSamples as its play
     * cursor; the blocking writes of a streaming AudioTrack pace each loop. It plays silence
     * during calibration, then until 512 samples (4 frames, 64 ms) of processed audio are ahead,
     * then plays frames as they arrive and fills gaps with silence, up to 480000 samples.
     */
    static void playbackFill() {
        while (recording && !calibrationDone && audioTrack != null) {
            audioTrack.write(silenceBuffer, 0, 128);
        }
        while (recording && recordedSamples < 480000 && processedCount - recordedSamples < 512 && audioTrack != null) {
            audioTrack.write(silenceBuffer, 0, 128);
        }
        while (recording && recordedSamples < 480000 && audioTrack != null) {
            if (processedCount - recordedSamples >= 128) {
                // Muting still advances the cursor, so playback stays aligned with processing.
                if (playSilence) {
                    audioTrack.write(silenceBuffer, 0, 128);
                } else {
                    audioTrack.write(processedBuffer, recordedSamples, 128);
                }
                recordedSamples += 128;
            } else {
                audioTrack.write(silenceBuffer, 0, 128);
            }
        }
    }
}
