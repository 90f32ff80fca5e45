/*
 * Drives a screen that records a measurement and also browses stored results. onCreateView builds
 * and sizes the views. Recording starts either directly through startRecording or behind a
 * countdown through startCountdown, and stopRecording ends both, with SoundEngine's static flags
 * calibrationDone and discardRecord carrying state between these steps. measuringMode picks the
 * record controls or the history widgets, and updateViewState applies that choice only after
 * onCreateView clears viewInactive. The host sends numeric codes to showOption, and this class
 * reports back through host.onValuesChanged and ProgressListener.onProgress.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.customui.CVBeatDuration;
import com.fenvebex.skeepermozart.customui.CVBpmReg;
import com.fenvebex.skeepermozart.customui.CVKEEditText;
import com.fenvebex.skeepermozart.customui.ResultAnalysisPanel;
import com.fenvebex.skeepermozart.database.ProfileDao;
import com.fenvebex.skeepermozart.database.ResultDao;
import com.fenvebex.skeepermozart.graph.MyGraphView;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.monitor.MeasureController;
import com.fenvebex.skeepermozart.util.AppConfig;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;
import com.fenvebex.skeepermozart.util.ProgressListener;
import com.fenvebex.skeepermozart.util.SoundEngine;

/**
 * Most view fields are public and are assigned in onCreateView; the other methods read them, and
 * the mode flags below decide which views are shown.
 */
public class MeasureFragment extends BaseFragment {
    /**
     * Note supplied through setRecordNote; showOption stores it with the result and then copies it
     * into memoEdit.
     */
    private String recordNote;

    public MeasureController measureEngine;
    public View rootView;

    /* UI Views */
    public TextView recentBpmText;
    public ImageView conditionIcon;

    public TextView historyTitle;
    public ImageButton historyPrevButton;
    public ImageButton historyNextButton;

    public MyGraphView heartbeatGraph;
    public ImageView countdownIcon;
    public RelativeLayout countdownLayout;

    public ImageButton playPauseButton;
    public ImageView playArrowIcon;
    public ImageView muteIcon;

    public ImageButton historyStopButton;
    public ImageButton historyLinkButton;

    public RelativeLayout resultAnalysisLayout;

    public CVBeatDuration beatDurationView;
    public CVBpmReg bpmRegularityView;

    public CVKEEditText memoEdit;
    public ImageButton startStopButton;

    protected CountDownTimer countdownTimer = null;
    Animation rotateAnimation;

    /**
     * true shows the record controls and false shows the stored-result history; onDestroyView sets
     * it back to true.
     */
    protected boolean measuringMode = true;
    /**
     * Set when showOption stores a result; finishMeasure reports code 11 instead of 10 while it is
     * set, and then clears it.
     */
    protected boolean recorded = false;
    /**
     * While true, cancelMeasure resumes playback listening instead of ending it; resetMeasureView
     * clears it and hides playArrowIcon.
     */
    boolean playArrowShown = false;
    /**
     * true from refreshPage or onDestroyView until the next onCreateView; updateViewState returns
     * at once while it is set.
     */
    boolean viewInactive;
    View lockedView = null;

    AnimationSet memoAnimationSet = new AnimationSet(true);
    Animation memoFadeAnimation = new AlphaAnimation(1.0f, 0.0f);
    Animation blinkAnimation;

    Handler uiHandler;
    Runnable refreshTask;

    Handler timerHandler;
    Runnable timerTask;

    View levelMeter;
    View levelMeterCover;
    View levelMeterMaxi;
    /**
     * x position of the peak marker; updateMeter moves it up to meterTarget at once and lets it
     * decay step by step.
     */
    int currentMeterWidth;
    /**
     * Part of the 1080 width that levelMeterCover leaves uncovered, i.e. 1080 minus the cover
     * width.
     */
    int meterTarget;

    /**
     * Height of the meter bars and width of the peak marker, passed as-is to ImageUtils.
     */
    private final int lineThickness = 6;

    /* Custom Methods */

    private void setupMeterViews(View view) {
        heartbeatGraph = (MyGraphView) view.findViewById(R.id.gv_heartbeats);
        ImageUtils.setViewLayout(heartbeatGraph, 60, 0, 60, 0, 960, 645);
        ImageView bgView = (ImageView) view.findViewById(R.id.iv_measure_hb_bg);
        ImageUtils.setViewLayout(bgView, 60, 0, 60, 0, 960, 585);

        // The countdown overlay gets the same layout arguments as the background image above.
        countdownLayout = (RelativeLayout) view.findViewById(R.id.rl_countdown);
        countdownIcon = (ImageView) view.findViewById(R.id.iv_countdown);
        ImageUtils.setViewLayout(countdownLayout, 60, 0, 60, 0, 960, 585);
    }

    /**
     * Reads the static HistoryRecord.current without a null check, draws it into the result panels
     * and title, then redraws the graph.
     */
    private void refreshResultView() {
        int bpm = HistoryRecord.current.bpm;
        int beatLength = HistoryRecord.current.regularity;
        bpmRegularityView.drawContent(bpm, beatLength);
        if (BabyProfile.isAdultMode())
            ResultAnalysisPanel.showMeasurement(bpm, beatLength, String.format("%s%s", HistoryRecord.current.date, HistoryRecord.current.time));

        // Integer division, e.g. 479,900 samples gives (479,900 + 100) / 8000 = 60, which the
        // suffix below formats as #1:00; the +100 lifts a count up to 100 short of a multiple to
        // the next whole value.
        int duration = (SoundEngine.recordedSamples + 100) / 8000;
        beatDurationView.drawDurations(HistoryRecord.beatCount, duration);
        beatDurationView.suffix = String.format("#%d:%02d", duration / 60, duration % 60);

        String title = String.format("%s  %s", HistoryRecord.current.date, HistoryRecord.current.time);

        historyTitle.setText(title);
        // condition indexes the icon arrays directly, so it must be within the length of
        // conditionIconsAnimal or conditionIcons.
        if (BabyProfile.current.type == 2 || BabyProfile.current.type == 3) {
            if (BabyProfile.current.type == 2) {
                // Type 2 takes its icon from HistoryRecord.iconOf(null) rather than from the
                // record's condition index.
                int icon = HistoryRecord.iconOf(null);
                bpmRegularityView.drawIcon(icon);
            } else {
                bpmRegularityView.drawIcon(GuideResources.conditionIconsAnimal[HistoryRecord.current.condition]);
            }
        } else {
            bpmRegularityView.drawIcon(GuideResources.conditionIcons[HistoryRecord.current.condition]);
        }

        heartbeatGraph.refreshRange();
        heartbeatGraph.clearOverlay();
        // The graph's range is fixed to 0..250 before the graphs are updated and redrawn.
        heartbeatGraph.setRange(0, 250);
        heartbeatGraph.updateGraphs();
        heartbeatGraph.redraw();

        // refreshTask runs 500 ms later on uiHandler.
        uiHandler.postDelayed(refreshTask, 500);
    }

    /**
     * Shows the latest stored result beside the record button. Adult mode picks from
     * conditionIconsRecent, baby mode picks through iconForWeight using lastBpm, and any other
     * mode uses conditionIconsAnimal.
     */
    private void updateConditionIcon() {
        // An index outside conditionIconsRecent hides the icon and shows "  -" instead of a number.
        if (BabyProfile.lastCondition < 0 || BabyProfile.lastCondition >= GuideResources.conditionIconsRecent.length) {
            conditionIcon.setVisibility(View.GONE);
            recentBpmText.setText("  -");
        } else {
            conditionIcon.setVisibility(View.VISIBLE);
            if (BabyProfile.isAdultMode())
                conditionIcon.setBackgroundResource(GuideResources.conditionIconsRecent[BabyProfile.lastCondition]);
            else if (BabyProfile.isBabyMode()) {
                conditionIcon.setBackgroundResource(HistoryRecord.iconForWeight(BabyProfile.lastBpm));
            } else {
                conditionIcon.setBackgroundResource(GuideResources.conditionIconsAnimal[BabyProfile.lastCondition]);
            }
            recentBpmText.setText(Integer.toString(BabyProfile.lastBpm));
        }
    }

    /**
     * Returns the screen to idle after playback. The countdown overlay is hidden only when
     * SoundEngine was paused, the engine flags are reset, and the duration panel is drawn with -1
     * beats and the recorded length.
     */
    final void resetMeasureView() {
        if (SoundEngine.paused) {
            countdownLayout.setVisibility(View.GONE);
            ImageUtils.clearImage(countdownIcon);
        }
        SoundEngine.resetFlags();
        if (playArrowShown) {
            playArrowShown = false;
            playArrowIcon.setVisibility(View.GONE);
        }
        beatDurationView.drawDurations(-1, (SoundEngine.recordedSamples + 100) / 8000);
        updateHistoryButtons();
    }

    /**
     * prev always stays visible but blinks only past the first record; next is shown and blinks
     * only before the last. E.g. with 3 records and selectedIndex 2, prev blinks and next is
     * hidden. With an empty list, size() - 1 is -1, so next is hidden for any selectedIndex of -1
     * or more.
     */
    private void updateHistoryButtons() {
        historyPrevButton.setVisibility(View.VISIBLE);
        if (HistoryRecord.selectedIndex > 0) {
            historyPrevButton.startAnimation(blinkAnimation);
        } else {
            historyPrevButton.clearAnimation();
        }
        if (HistoryRecord.selectedIndex < HistoryRecord.records.size() - 1) {
            historyNextButton.setVisibility(View.VISIBLE);
            historyNextButton.startAnimation(blinkAnimation);
        } else {
            historyNextButton.clearAnimation();
            historyNextButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshPage() {
        measureEngine = new MeasureController(this);
        uiHandler = new Handler();
        refreshTask = new DrawingCacheRunnable(this);
        timerHandler = new Handler();
        timerTask = new ClearPressedRunnable(this);
        viewInactive = true;
    }

    /**
     * A negative rawPower is a decay tick for the peak marker; a non-negative one sets the cover
     * width and may push the marker right.
     */
    public void updateMeter(float rawPower) {
        if (rawPower < 0) {
            // The marker is placed at its current x and then moved left by 5 scaled by scaleX, for
            // as long as it is still right of meterTarget.
            if (currentMeterWidth > meterTarget) {
                ImageUtils.setViewLayout(levelMeterMaxi, currentMeterWidth, 0, currentMeterWidth + lineThickness, lineThickness, 0, 0);
                currentMeterWidth -= (int) (5 * UiConstants.scaleX);
            }
            return;
        }
        // scale the level to a width out of 1080
        int meterVisible = 0;
        if (BluetoothManager.getInstance().useRfcomm) {
            // Higher power gives a narrower cover. E.g. without RFCOMM and rawPower 1000, 1080 *
            // (1 - 0.2798462) = 777.8, truncated to 777, so meterTarget is 303. The RFCOMM factor
            // is smaller, so the same width needs a larger rawPower.
            meterVisible = (int) (1080 * (1 - 4.333496e-5f * rawPower));
        } else {
            meterVisible = (int) (1080 * (1 - 2.798462E-4f * rawPower));
        }
        // Once the product passes 1 the width goes negative; clamping it to 0 gives a full
        // meterTarget of 1080.
        if (meterVisible < 0)
            meterVisible = 0;

        meterTarget = 1080 - meterVisible;
        // Peak hold: the marker moves right only here and moves left only on the decay path above.
        if (meterTarget > currentMeterWidth) {
            currentMeterWidth = meterTarget;
            ImageUtils.setViewLayout(levelMeterMaxi, currentMeterWidth, 0, currentMeterWidth + lineThickness, lineThickness, 0, 0);
        }
        // The cover spans meterVisible, so it shrinks as the level rises.
        ImageUtils.setViewSize(levelMeterCover, meterVisible, lineThickness);
    }

    @Override
    public void showOption(int value) {
        if (value >= 0 && value <= 7) { // 0..7: store the measurement if storage allows
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Both factors are widened to long before multiplying, so large partitions do not
            // overflow int.
            long freeSize = (long) stat.getFreeBlocks() * (long) stat.getBlockSize();
            // Size estimate is rawBuffer.length * 4 plus 1000 bytes. When it does not fit, nothing
            // is stored, recorded stays as it was and no views change.
            int wavSize = SoundEngine.rawBuffer.length * 2 * 2 + 1000;
            float regularity1 = SoundEngine.btSoundProc.getRegularity(0);
            if (wavSize < freeSize) {
                // regularity2 stays -1 unless the profile is adult and debugFlag is set.
                float regularity2 = -1;
                if (BabyProfile.isAdultMode()) {
                    if (SoundEngine.debugFlag) {
                        regularity2 = SoundEngine.btSoundProc.getRegularity(1);
                        Log.d("MeasureLog", "- Reg2:" + regularity2);
                    }
                }
                // Baby mode stores 2 as 3 and 3 as 7; the else keeps a value just changed to 3
                // from being changed again to 7.
                if (BabyProfile.isBabyMode()) {
                    if (value == 2)
                        value = 3;
                    else if (value == 3) value = 7;
                }
                // The returned row id becomes the profile's last result, paired with
                // compressionGain when saveReady is set and with 0 otherwise.
                long id = ResultDao.insertResult(value, Integer.toString(measureEngine.bpm), Integer.toString(measureEngine.beatCount), regularity1, regularity2, recordNote);
                if (SoundEngine.saveReady) {
                    ProfileDao.updateLastResult(id, SoundEngine.compressionGain);
                } else {
                    ProfileDao.updateLastResult(id, 0);
                }
                // Rounds half up for non-negative values, e.g. 72.6 + 0.5 = 73.1, truncated to 73;
                // the stats and the analysis panel get the rounded value.
                regularity1 = (int) (float) (regularity1 + 0.5);
                ResultDao.updateStats(measureEngine.bpm, regularity1, true);

                recorded = true;
                memoEdit.setText(recordNote);

                if (BabyProfile.isAdultMode())
                    ResultAnalysisPanel.showMeasurement(measureEngine.bpm, (int) regularity1, null);

            }
        } else if (value == 4096 || value == 4097) {
            boolean oldMode = measuringMode;
            // 4096 selects measuring and 4097 selects history; the XOR below runs updateViewState
            // only when the mode actually changes.
            measuringMode = value == 4096;

            if (measuringMode ^ oldMode) updateViewState();

            if (measuringMode) {
                startStopButton.setEnabled(true);
                dismissResult();
                ProfileDao.loadLastResults();
                updateConditionIcon();
            } else if (!oldMode) {
                updateHistoryButtons();
                refreshResultView();

                if (HistoryRecord.current.note != null && HistoryRecord.current.note.length() > 0) {
                    memoEdit.setText(HistoryRecord.current.note);
                } else {
                    memoEdit.setText("");
                }
            }
        } else if (value == 8192) {
            // Clearing calibrationDone makes stopRecording take the countdown path: the timer is
            // cancelled and the result display is skipped.
            SoundEngine.calibrationDone = false;
            stopRecording();
        } else if (value == 12288) { // reset button
            startStopButton.setEnabled(true);
        }
    }

    public void setRecordNote(String note) {
        recordNote = note;
    }

    /**
     * Acts only while discardRecord is set, which startRecording does before starting the
     * controller. false stops and saves, then restores the record button; true stops drawing and
     * hands over to startCountdown. Both paths clear the flag and stop the spinning button, so a
     * repeated call does nothing.
     */
    public void setRecordingState(boolean state) {
        if (SoundEngine.discardRecord) {
            if (!state) {
                ((Activity) host).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                SoundEngine.stopAndSave();

                heartbeatGraph.stopDrawing();
                startStopButton.setBackgroundResource(R.drawable.selector_btn_main_record);
                host.onValuesChanged(-1, 7);
            } else {
                heartbeatGraph.stopDrawing();
                startCountdown();
            }
            SoundEngine.discardRecord = false;
            startStopButton.clearAnimation();
            rotateAnimation.cancel();
            rotateAnimation.reset();
        }
    }

    public void updateViewState() {
        // Guard against calls made while no view is created.
        if (viewInactive) return;

        bpmRegularityView.setShowBpm(measuringMode);
        heartbeatGraph.setScrollLocked(measuringMode);

        int historyVisible, recordVisible;
        // measuringMode true shows the record controls and hides the history widgets. false does the
        // reverse and restyles them for BabyProfile.current.type.
        if (measuringMode) {
            resetGraph();
            if (SoundEngine.playing || SoundEngine.paused) {
                resetMeasureView();
            }
            SoundEngine.playSilence = false;
            historyVisible = View.GONE;
            recordVisible = View.VISIBLE;
        } else {
            playPauseButton.setBackgroundResource(GuideResources.playButtonIcons[BabyProfile.current.type]);
            historyStopButton.setBackgroundResource(GuideResources.stopButtonIcons[BabyProfile.current.type]);
            // Memo label and underline color: 0xffc0dd76 by default, 0xff87d4e4 for type 3 and
            // 0xfff6acab for type 2. The default is the same color onCreateView gives the title
            // bar for the other types.
            int textColor = 0xffc0dd76;
            if (BabyProfile.current.type == 3) textColor = 0xff87d4e4;
            else if (BabyProfile.current.type == 2) textColor = 0xfff6acab;
            TextView history = (TextView) rootView.findViewById(R.id.tv_history_mymemo_text);
            history.setTextColor(textColor);
            View line = rootView.findViewById(R.id.v_history_mymemo_empyt_line);
            line.setBackgroundColor(textColor);
            historyLinkButton.setBackgroundResource(GuideResources.shareButtonIcons[BabyProfile.current.type]);
            // Skipped when no record is selected, since refreshResultView reads
            // HistoryRecord.current directly.
            if (HistoryRecord.current != null)
                refreshResultView();

            historyVisible = View.VISIBLE;
            recordVisible = View.GONE;
        }
        if (!measuringMode) {
            // After a result was stored, only prev is made visible and next keeps its state;
            // otherwise both follow the record position.
            if (!recorded) updateHistoryButtons();
            else historyPrevButton.setVisibility(historyVisible);
        } else {
            historyPrevButton.setVisibility(historyVisible);
            historyNextButton.setVisibility(historyVisible);
            historyPrevButton.clearAnimation();
            historyNextButton.clearAnimation();
        }
        playPauseButton.setVisibility(historyVisible);
        historyStopButton.setVisibility(historyVisible);

        playArrowIcon.setVisibility(View.GONE);
        muteIcon.setVisibility(View.GONE);

        RelativeLayout myMemoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_history_my_memo);
        myMemoLayout.setVisibility(historyVisible);
        historyTitle.setVisibility(historyVisible);

        RelativeLayout controlLayout = (RelativeLayout) rootView.findViewById(R.id.rl_measure_start_stop);
        controlLayout.setVisibility(recordVisible);
        RelativeLayout recentReg = (RelativeLayout) rootView.findViewById(R.id.rl_recent_bpm);
        recentReg.setVisibility(recordVisible);

        // Every applied view update resets tapCount and turns off attachRawRecording.
        tapCount = 0;
        MeasureController.attachRawRecording = false;

        // The level meter is shown only in measuringMode, and only when its setting is on.
        if (!AppSettings.levelMeter || !measuringMode) {
            levelMeter.setVisibility(View.GONE);
            levelMeterCover.setVisibility(View.GONE);
            levelMeterMaxi.setVisibility(View.GONE);
        } else {
            levelMeter.setVisibility(View.VISIBLE);
            levelMeterCover.setVisibility(View.VISIBLE);
            levelMeterMaxi.setVisibility(View.VISIBLE);
        }
    }

    /**
     * runOnUiThread lets the popup be requested from any thread.
     */
    public void showTryAgainPopup(boolean stopFirst) {
        ((Activity) host).runOnUiThread(new TryAgainPopup(this, stopFirst));
    }

    protected void startRecording() {
        // mode starts at 0 and prepareRecording may change it to 1 or 2.
        SoundEngine.mode = 0;
        if (!prepareRecording()) {
            return;
        }
        // A still-unset AppConfig.audioSource (-1) defaults to CAMCORDER, but only for mode 0
        // without RFCOMM.
        // startCountdown applies the same rule.
        if (SoundEngine.mode == 0 && !BluetoothManager.getInstance().useRfcomm && AppConfig.audioSource == -1) {
            AppConfig.audioSource = MediaRecorder.AudioSource.CAMCORDER;
            Log.d("MeasureLog", "__ use default mode");
        }
        // Raised before the controller starts so setRecordingState can react to it, and lowered
        // again when the start fails.
        SoundEngine.discardRecord = true;
        if (measureEngine.startRecording()) {
            // On success the button spins, the host gets code 8, the screen is kept on, the panels
            // are zeroed and the graph starts drawing.
            rotateAnimation.setAnimationListener(new FragmentAnimationListener(this));
            startStopButton.startAnimation(rotateAnimation);
            host.onValuesChanged(-1, 8);
            ((Activity) host).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            resetGraph();
            // calibrationDone true marks this as a direct recording. stopRecording then shows the
            // result instead of tearing down a countdown.
            SoundEngine.calibrationDone = true;
            heartbeatGraph.startDrawing();

        } else {
            SoundEngine.discardRecord = false;
        }
    }

    protected boolean prepareRecording() {
        // Without a headset, sensitivityLevel 0 reports progress (3, 1) and refuses. Level 1 needs
        // both headsetPlugged and headsetHasMic. Any other level falls back to mode 2 with the MIC
        // source when those are missing.
        if (!BluetoothManager.getInstance().isHeadsetConnected()) {
            if (AppSettings.sensitivityLevel == 0) {
                ((ProgressListener) host).onProgress(3, 1);
                return false;
            } else if (AppSettings.sensitivityLevel == 1) {
                if (MainView.headsetPlugged && MainView.headsetHasMic) {
                    SoundEngine.mode = 1;
                    AppConfig.audioSource = MediaRecorder.AudioSource.DEFAULT;
                } else
                    return false;
            } else if (MainView.headsetPlugged && MainView.headsetHasMic) {
                SoundEngine.mode = 1;
                AppConfig.audioSource = MediaRecorder.AudioSource.DEFAULT;
            } else {
                SoundEngine.mode = 2;
                AppConfig.audioSource = MediaRecorder.AudioSource.MIC;
            }
        } else {
            // A connected headset always selects mode 0.
            SoundEngine.mode = 0;
            // The MIC and DEFAULT sources set by the no-headset path are replaced with
            // detectDeviceQuirks() once a headset is present. Other values are kept.
            if (AppConfig.audioSource == MediaRecorder.AudioSource.MIC || AppConfig.audioSource == MediaRecorder.AudioSource.DEFAULT) {
                AppConfig.audioSource = AppSettings.detectDeviceQuirks();
            }
        }
        return true;
    }

    /**
     * Reports with pageId and code 11 when a result was stored since the last call, otherwise code
     * 10 after stopping the history buttons' blinking. Clearing recorded makes the next call
     * report 10.
     */
    public void finishMeasure() {
        if (SoundEngine.playing || SoundEngine.paused) {
            resetMeasureView();
        }
        if (recorded) {
            recorded = false;
            host.onValuesChanged(pageId, 11);
        } else {
            historyPrevButton.clearAnimation();
            historyNextButton.clearAnimation();
            host.onValuesChanged(pageId, 10);
        }
    }

    /**
     * Starts the controller like startRecording but without the spinning button. It shows
     * countdown icon 3 over the graph and clears calibrationDone to mark the countdown path. It
     * returns false, touching none of the views, when the controller does not start.
     */
    public boolean startCountdown() {
        if (SoundEngine.mode == 0 && !BluetoothManager.getInstance().useRfcomm && AppConfig.audioSource == -1) {
            AppConfig.audioSource = MediaRecorder.AudioSource.CAMCORDER;
            Log.d("MeasureLog", "__ use default mode");
        }
        boolean ret = false;
        if (measureEngine.startRecording()) {
            host.onValuesChanged(-1, 8);
            ((Activity) host).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            countdownIcon.setImageResource(GuideResources.countdownIcons[3]);
            countdownLayout.setVisibility(View.VISIBLE);
            resetGraph();
            SoundEngine.calibrationDone = false;
            heartbeatGraph.startDrawing();

            // A 4200 ms timer ticking every 1000 ms; it is kept in countdownTimer so stopRecording
            // can cancel it.
            countdownTimer = new ResponseTimer(this, 4200, 1000);
            countdownTimer.start();
            ret = true;
            startStopButton.setBackgroundResource(R.drawable.selector_btn_main_stop);
        }
        return ret;
    }

    public void stopRecording() {
        // calibrationDone false means the countdown path, so the pending timer and its overlay are
        // removed.
        if (!SoundEngine.calibrationDone) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            countdownLayout.setVisibility(View.GONE);
        }

        // Shared teardown for both paths: save, stop drawing, release keep-screen-on and restore
        // the record icon.
        Log.d("MeasureLog", "``Stop Record");
        SoundEngine.stopAndSave();

        heartbeatGraph.stopDrawing();
        ((Activity) host).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startStopButton.setBackgroundResource(R.drawable.selector_btn_main_record);

        // Direct path: the start button stays disabled until code 12288 or a switch back to
        // measuring mode re-enables it. The BPM and rounded regularity are drawn and the host gets
        // code 5.
        if (SoundEngine.calibrationDone) {
            startStopButton.setEnabled(false);

            MeasureResultUi.measuredBpm = measureEngine.bpm;
            int regularity = (int) (SoundEngine.btSoundProc.getRegularity(0) + 0.5f);
            bpmRegularityView.drawContent(measureEngine.bpm, regularity);

            host.onValuesChanged(pageId, 5);
        }
        // Code 7 goes out on both paths, after code 5 on the direct one.
        host.onValuesChanged(-1, 7);
    }

    /**
     * Zeroes both panels and the graph cursor; it runs at each recording start and whenever
     * measuring mode is applied.
     */
    public void resetGraph() {
        beatDurationView.drawDurations(0, 0);
        bpmRegularityView.drawContent(0, 0);

        heartbeatGraph.cursorX = 0;
        heartbeatGraph.clearOverlay();
        heartbeatGraph.redraw();

        // The peak marker is parked at -lineThickness, just off the left edge, and its peak starts
        // again from 0. The meter is left alone while its setting is off.
        if (AppSettings.levelMeter) {
            ImageUtils.setViewSize(levelMeter, 1080, lineThickness);
            ImageUtils.setViewSize(levelMeterCover, 1080, lineThickness);
            ImageUtils.setViewLayout(levelMeterMaxi, -lineThickness, 0, lineThickness, lineThickness, 0, 0);
            meterTarget = UiConstants.screenWidth;
            currentMeterWidth = 0;
        }
    }

    /**
     * Without the play arrow, playback is treated as ended: the host gets code 7, keep-screen-on
     * is released and the play, share and memo controls are restored.
     */
    public void cancelMeasure() {
        if (!playArrowShown) {
            host.onValuesChanged(-1, 7);
            ((Activity) host).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playPauseButton.setBackgroundResource(GuideResources.playButtonIcons[BabyProfile.current.type]);
            historyLinkButton.setEnabled(true);
            memoEdit.setEnabled(true);
        } else {
            // Playback position fields go back to -1 and vibration restarts from index 0 before
            // listening resumes with the playback listener.
            measureEngine.lastPoint = -1;
            measureEngine.lastPlaybackPosition = -1;
            measureEngine.nextVibrateIndex = 0;
            SoundEngine.startListen(measureEngine.playbackListener);
        }
    }

    /**
     * Does nothing unless the panel is on screen; otherwise it slides out, the host gets progress
     * (5, 0) and play is re-enabled.
     */
    public void dismissResult() {
        if (resultAnalysisLayout.isShown()) {
            ResultAnalysisPanel.slideOut(resultAnalysisLayout);
            ((ProgressListener) host).onProgress(5, 0);
            playPauseButton.setEnabled(true);
        }
    }

    /* Override Methods */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageId 1 identifies this screen in the host calls made by finishMeasure and
        // stopRecording.
        View view = inflater.inflate(R.layout.fgmt_measure_view, container, false);
        pageId = 1;
        rootView = view;

        // Flags are reset for the new view; clearing viewInactive lets the updateViewState call
        // further down take effect.
        recorded = false;
        playArrowShown = false;
        viewInactive = false;

        // title bar
        RelativeLayout measureTitleLayout = (RelativeLayout) view.findViewById(R.id.rl_measure_view_title);
        ImageUtils.setViewSize(measureTitleLayout, ViewGroup.LayoutParams.MATCH_PARENT, 146);
        // Title bar: type 3 and type 2 get their own drawables, and any other type gets a plain
        // color with the drawable removed.
        if (BabyProfile.current.type == 3) {
            measureTitleLayout.setBackgroundResource(R.drawable.title_bar_animal);
        } else if (BabyProfile.current.type == 2) {
            measureTitleLayout.setBackgroundResource(R.drawable.title_bar_baby);
        } else {
            measureTitleLayout.setBackgroundResource(0);
            measureTitleLayout.setBackgroundColor(0xffc0dd76);
        }

        recentBpmText = (TextView) view.findViewById(R.id.tv_recent_bpm);
        recentBpmText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34f);
        recentBpmText.setOnClickListener(clickListener);

        historyTitle = (TextView) view.findViewById(R.id.tv_history_title);
        historyTitle.setOnClickListener(clickListener);

        conditionIcon = (ImageView) view.findViewById(R.id.iv_recent_condition);
        ImageUtils.setViewSize(conditionIcon, 146, 146);

        historyPrevButton = (ImageButton) view.findViewById(R.id.ib_history_prev);
        ImageUtils.setViewSize(historyPrevButton, 146, 146);
        historyPrevButton.setOnClickListener(clickListener);

        historyNextButton = (ImageButton) view.findViewById(R.id.ib_history_next);
        ImageUtils.setViewSize(historyNextButton, 146, 146);
        historyNextButton.setOnClickListener(clickListener);
        playPauseButton = (ImageButton) view.findViewById(R.id.btn_history_play_pause);
        ImageUtils.setViewSize(playPauseButton, 78, 89);

        playArrowIcon = (ImageView) view.findViewById(R.id.iv_history_play_ar);
        ImageUtils.setViewSize(playArrowIcon, 78, 89);

        muteIcon = (ImageView) view.findViewById(R.id.iv_audio_mute);
        ImageUtils.setViewSize(muteIcon, 58, 58);

        levelMeter = view.findViewById(R.id.v_level_meter);
        levelMeterCover = view.findViewById(R.id.v_level_meter_cover);
        levelMeterMaxi = view.findViewById(R.id.v_level_meter_maxi);
        // The meter starts with the marker at 0 and the target at full width, the same state
        // resetGraph sets.
        meterTarget = UiConstants.screenWidth;
        currentMeterWidth = 0;

        playPauseButton.setOnClickListener(clickListener);
        playPauseButton.setOnLongClickListener(longClickListener);
        historyStopButton = (ImageButton) view.findViewById(R.id.btn_history_stop);
        ImageUtils.setViewLayout(historyStopButton, 0, 0, 60, 0, 78, 89);

        historyStopButton.setOnClickListener(clickListener);
        historyStopButton.setOnLongClickListener(longClickListener);
        historyLinkButton = (ImageButton) view.findViewById(R.id.ib_history_link);
        ImageUtils.setViewSize(historyLinkButton, 117, 117);
        historyLinkButton.setOnClickListener(clickListener);

        RelativeLayout beatDurationLayout = (RelativeLayout)
                view.findViewById(R.id.rl_measure_beatduration);
        ImageUtils.setViewSize(beatDurationLayout, ViewGroup.LayoutParams.MATCH_PARENT, 134);

        beatDurationView = (CVBeatDuration) view.findViewById(R.id.v_measure_beatduration);
        ImageUtils.setViewLayout(beatDurationView, 60, 0, 0, 0, 720, 134);
        // Pixel size is the layout size times the scale, rounded to nearest, e.g. 720 * 1.5 + 0.5
        // = 1080.5, truncated to 1080.
        beatDurationView.initialize((int) (720 * UiConstants.scaleX + 0.5f), (int) (134 * UiConstants.scaleY + 0.5f),

                getResources().getString(R.string.measure_beats),
                getResources().getString(R.string.measure_duration)
        );

        setupMeterViews(view);

        // A static value, set again from GuideResources each time a view is created.
        MeasureController.DEFAULT_COLOR = GuideResources.defaultValueColor;


        bpmRegularityView = (CVBpmReg) view.findViewById(R.id.v_measure_bpmregularity);
        ImageUtils.setViewLayout(bpmRegularityView, 50, 0, 50, 0, 980, 480);
        bpmRegularityView.initialize((int) (980 * UiConstants.scaleX + 0.5f), (int) (480 * UiConstants.scaleY + 0.5f),
                getResources().getString(R.string.measure_bpm_upper),
                getResources().getString(R.string.measure_regularity)
        );
        bpmRegularityView.setOnClickListener(clickListener);

        resultAnalysisLayout = (RelativeLayout) view.findViewById(R.id.rl_result_analysis);
        ImageUtils.setViewLayout(resultAnalysisLayout, 0, 0, 0, 0, 1080, 1550);

        // ResultAnalysisPanel is bound through static calls, so it works on the views of the most
        // recent onCreateView.
        ResultAnalysisPanel.bindViews(view);
        ResultAnalysisPanel.setupLayout(UiConstants.screenWidth, (int) (1550 * UiConstants.scaleY + 0.5f),
                getResources().getString(R.string.measure_bpm_upper),
                getResources().getString(R.string.measure_regularity)
        );

        // Moves the analysis panel above its sibling views so it draws over the graph and buttons.
        resultAnalysisLayout.bringToFront();

        startStopButton = (ImageButton) view.findViewById(R.id.btn_measure_start_stop);
        ImageUtils.setViewSize(startStopButton, 220, 220);
        startStopButton.setOnClickListener(clickListener);
        startStopButton.setOnLongClickListener(longClickListener);


        memoEdit = (CVKEEditText) view.findViewById(R.id.et_history_mymemo);
        ImageUtils.setViewSize(memoEdit, 900, ViewGroup.LayoutParams.MATCH_PARENT);
        memoEdit.setOnKeyPreImeCallback(new MemoSaveCallback(this));

        // With REVERSE mode, one full fade-out-and-back cycle takes 2000 ms and repeats until
        // clearAnimation. It is built before updateViewState, which can start it on the history
        // buttons.
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        // With REVERSE mode, one fade out and back takes 2000 ms.
        blinkAnimation.setDuration(1000);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        updateConditionIcon();
        updateViewState();

        // The 500 ms fade runs inside memoAnimationSet, whose end is handled by animationListener.
        memoFadeAnimation.setStartOffset(0);
        memoFadeAnimation.setDuration(500);
        memoAnimationSet.addAnimation(memoFadeAnimation);
        memoAnimationSet.setAnimationListener(animationListener);

        // Loaded after updateViewState; startRecording and setRecordingState use it, so they need
        // a created view.
        rotateAnimation = AnimationUtils.loadAnimation((Context) host, R.anim.rotate_rec_btn);

        return view;
    }

    @Override
    public void onDestroyView() {
        // measuringMode is forced back to true so the next created view starts with the record
        // controls. viewInactive blocks updateViewState until onCreateView clears it.
        measuringMode = true;
        viewInactive = true;
        // If the panel is still on screen when the view goes, the host gets the same progress (5,
        // 0) that dismissResult sends.
        if (resultAnalysisLayout.isShown()) {
            ((ProgressListener) host).onProgress(5, 0);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Graph mode is reapplied from AppSettings on every resume, so a change made elsewhere
        // shows on return.
        heartbeatGraph.setGraphMode(AppSettings.graphMode);

        // The memo is reloaded from the selected record each time the history view resumes. A null
        // or empty note clears the field; with no record selected the field is left as it is.
        if (!measuringMode && HistoryRecord.current != null) {
            if (HistoryRecord.current.note != null && HistoryRecord.current.note.length() > 0) {
                memoEdit.setText(HistoryRecord.current.note);
            } else {
                memoEdit.setText("");
            }
        }
        super.onResume();
    }

    /* Inner Components */

    Animation.AnimationListener animationListener = new PanelHideAnimationListener(this);
    /**
     * Reset to 0 by every view update in updateViewState.
     */
    int tapCount = 0;

    /**
     * One instance is shared by the buttons that onCreateView registers it on.
     */
    View.OnLongClickListener longClickListener = new LongClickListener(this);

    /**
     * Single click handler given this fragment and registered on every clickable view in
     * onCreateView.
     */
    View.OnClickListener clickListener = new ClickListener(this);

}
