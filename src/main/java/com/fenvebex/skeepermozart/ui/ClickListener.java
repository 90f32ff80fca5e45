/*
 * Routes taps on a MeasureFragment's measure and history views to actions, keyed by view id. Every
 * tap first passes a lock: the tapped view is disabled and stored in owner.lockedView, and
 * owner.timerTask is posted 500 ms later, so further taps on that same view are dropped while it
 * stays locked. State is read from and written to static fields of SoundEngine, HistoryRecord and
 * BabyProfile. The start button either opens the ready dialog through ReadyDialogRunnable or
 * starts the countdown directly.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.customui.ResultAnalysisPanel;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.util.ImageUtils;
import com.fenvebex.skeepermozart.util.ProgressListener;
import com.fenvebex.skeepermozart.util.SoundEngine;

class ClickListener implements View.OnClickListener {
	final MeasureFragment owner;

	ClickListener(MeasureFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Ignore repeated taps on the same view until the timer re-enables it
		if (owner.lockedView == v)
			return;
		// A tap on a different view re-enables the previously locked one at once, so only one view
		// is held disabled at a time.
		if (owner.lockedView != null)
			owner.lockedView.setEnabled(true);
		owner.lockedView = v;
		v.setEnabled(false);
		// The Handler is created on the first tap; new Handler() binds to the looper of the
		// calling thread, which is the UI thread that delivers clicks.
		if (owner.timerHandler == null)
			owner.timerHandler = new Handler();
		// Earlier posts are not removed, so each accepted tap schedules its own run of timerTask.
		owner.timerHandler.postDelayed(owner.timerTask, 500);

		if (id == R.id.btn_measure_start_stop) {
			if (!SoundEngine.recording) {
				// If prepareRecording returns false, nothing starts and the view stays locked
				// until timerTask runs.
				if (!owner.prepareRecording())
					return;

				// In mode 0 without RFCOMM, the ready dialog comes first, and its START RECORD
				// button starts the countdown through StartRecordClickListener.
				if (SoundEngine.mode == 0
						&& !BluetoothManager.getInstance().useRfcomm) {
					((Activity) owner.host)
							.runOnUiThread(new ReadyDialogRunnable(this));
				} else {
					owner.startCountdown();
				}
			} else {
				// While recording with discardRecord set, a tap calls setRecordingState(true)
				// instead of stopRecording.
				if (SoundEngine.discardRecord) {
					owner.setRecordingState(true);
				} else {
					owner.stopRecording();
				}
			}
		} else if (id == R.id.ib_history_prev) {
			// After a fresh recording, or at index 0, the back arrow leaves the measure view.
			// Otherwise it steps one record back unless playback is running, and reports code 9
			// with this page id to the host.
			if (owner.recorded || HistoryRecord.selectedIndex == 0) {
				owner.finishMeasure();
			} else if (!SoundEngine.playing) {
				HistoryRecord.selectedIndex--;
				HistoryRecord.current = HistoryRecord.records
						.get(HistoryRecord.selectedIndex);
				owner.host.onValuesChanged(owner.pageId, 9);
			}
		} else if (id == R.id.ib_history_next) {
			if (!SoundEngine.playing) {
				// Steps one record forward when not playing and reports code 9 to the host, as the
				// back arrow does.
				HistoryRecord.selectedIndex++;
				HistoryRecord.current = HistoryRecord.records
						.get(HistoryRecord.selectedIndex);
				owner.host.onValuesChanged(owner.pageId, 9);
			}
		} else if (id == R.id.tv_recent_bpm) {
			// During recording a tap calls ClearRegularity on btSoundProc. In measuring mode it
			// flips fixedGain, and the toast appears only when fixedGain turns on.
			if (SoundEngine.recording) {
				SoundEngine.btSoundProc.ClearRegularity();
			} else if (owner.measuringMode) {
				SoundEngine.fixedGain = !SoundEngine.fixedGain;
				if (SoundEngine.fixedGain) {
					Toast.makeText((Context) owner.host, "gain set to 1",
							Toast.LENGTH_SHORT).show();
				}
				// Taps are counted only while the profile level is positive. For example, tapCount
				// 4 becomes 5, which resets it to 0 and opens the confirm dialog.
				if (BabyProfile.current.level > 0) {
					++owner.tapCount;
					if (owner.tapCount >= 5) {
						owner.tapCount = 0;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper(
										(Context) owner.host,
										R.style.HoloDialogNA));
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(R.string.app_name);
						// The message shows scale with two decimals and level as an integer; for
						// example, scale 1.5 and level 3 give Value:1.50/3 in a locale that uses a
						// dot.
						builder.setMessage("Do you really want to delete auto gain info?"
								+ String.format("\nValue:%.2f/%d",
										BabyProfile.current.scale,
										BabyProfile.current.level));
						builder.setPositiveButton(android.R.string.ok,
								new ClearGainClickListener(this));
						builder.setNegativeButton(android.R.string.cancel,
								null);
						builder.create().show();
					}
				}
			}
		} else if (id == R.id.btn_history_play_pause) {
			// While playing, this toggles between resumePlayback and pausePlayback and swaps the icons.
			// Otherwise listening starts with the screen kept on.
			if (SoundEngine.playing) {
				if (SoundEngine.paused) {
					SoundEngine.resumePlayback();
					// Resuming hides the countdown overlay and clears its image. Pausing shows
					// that overlay with the pause icon.
					owner.countdownLayout.setVisibility(View.GONE);
					ImageUtils.clearImage(owner.countdownIcon);
					owner.playPauseButton
							.setBackgroundResource(GuideResources.pauseButtonIcons[BabyProfile.current.type]);
				} else {
					SoundEngine.pausePlayback();
					owner.countdownIcon
							.setImageResource(GuideResources.pauseButtonIcons[BabyProfile.current.type]);
					owner.countdownLayout.setVisibility(View.VISIBLE);
					owner.playPauseButton
							.setBackgroundResource(GuideResources.playButtonIcons[BabyProfile.current.type]);
				}
			} else {
				((Activity) owner.host).getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Before listening starts, the host gets code 8 with page -1. The engine's
				// playback tracking is reset to no previous point or position and vibration index
				// 0.
				owner.host.onValuesChanged(-1, 8);
				owner.measureEngine.lastPoint = -1;
				owner.measureEngine.lastPlaybackPosition = -1;
				owner.measureEngine.nextVibrateIndex = 0;
				SoundEngine.startListen(owner.measureEngine.playbackListener);
				owner.playPauseButton
						.setBackgroundResource(GuideResources.pauseButtonIcons[BabyProfile.current.type]);
				// The link button and memo field are disabled for playback, the arrow animations
				// are stopped, and any open analysis panel is dismissed.
				owner.historyLinkButton.setEnabled(false);
				owner.memoEdit.setEnabled(false);
				owner.historyPrevButton.clearAnimation();
				owner.historyNextButton.clearAnimation();
				owner.dismissResult();
			}
		} else if (id == R.id.btn_history_stop) {
			owner.resetMeasureView();
		} else if (id == R.id.ib_history_link) {
			owner.measureEngine.showShareDialog();
		} else if (id == R.id.v_measure_bpmregularity) {
			// In measuring mode outside playback, the tap toggles mute, and the mute icon is
			// visible exactly when playSilence is true.
			if (owner.measuringMode && !SoundEngine.playing) {
				SoundEngine.toggleMute();
				int value = SoundEngine.playSilence ? View.VISIBLE : View.GONE;
				owner.muteIcon.setVisibility(value);
			}
			// This is a separate if, so in adult mode the same tap can also toggle the analysis
			// panel. If the panel is shown, it is dismissed. If not, it slides in, but only
			// outside measuring and playback; it then reports progress (5, 1) and disables
			// play/pause.
			if (BabyProfile.isAdultMode()) {
				if (owner.resultAnalysisLayout.isShown()) {
					owner.dismissResult();
				} else if (!owner.measuringMode && !SoundEngine.playing) {
					ResultAnalysisPanel.slideIn(owner.resultAnalysisLayout);
					owner.resultAnalysisLayout.setVisibility(View.VISIBLE);

					((ProgressListener) owner.host).onProgress(5, 1);
					owner.playPauseButton.setEnabled(false);
				}
			}
		}
		// This check sits outside the else-if chain and runs after the lock is applied.
		if (id == R.id.tv_history_title)
			owner.finishMeasure();
	}

}
