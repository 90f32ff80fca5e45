/*
 * Handles long presses for a MeasureFragment. On start/stop, it starts recording when
 * discardRecord is off and no recording runs, or calls setRecordingState(false) when discardRecord
 * is on. On play/pause, it toggles the play arrow icon.
 */
package com.fenvebex.skeepermozart.ui;

import android.view.View;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.monitor.MeasureController;
import com.fenvebex.skeepermozart.util.SoundEngine;

class LongClickListener implements View.OnLongClickListener {
	final MeasureFragment owner;

	LongClickListener(MeasureFragment host) {
		owner = host;
	}

	@Override
	public boolean onLongClick(View v) {
		boolean consumed = true;
		int id = v.getId();
		if (id == R.id.btn_measure_start_stop) {
			if (!SoundEngine.discardRecord) {
				if (!SoundEngine.recording) {
					owner.startRecording();
				}
			} else {
				owner.setRecordingState(false);
			}
		} else if (id == R.id.btn_history_play_pause) {
			owner.playArrowShown = !owner.playArrowShown;
			if (owner.playArrowShown)
				owner.playArrowIcon.setVisibility(View.VISIBLE);
			else
				owner.playArrowIcon.setVisibility(View.GONE);
		} else {
			// Other views return false, so Android still delivers their normal click; for the stop
			// button, attachRawRecording is also set first.
			if (id == R.id.btn_history_stop)
				MeasureController.attachRawRecording = true;
			consumed = false;
		}
		return consumed;
	}

}
