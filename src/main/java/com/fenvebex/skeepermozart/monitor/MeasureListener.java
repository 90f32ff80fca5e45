package com.fenvebex.skeepermozart.monitor;

import android.util.Log;

import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AnalysisListener;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.BTSoundProc;
import com.fenvebex.skeepermozart.util.SoundEngine;

/**
 * Receives analysis callbacks; view updates are posted to uiHandler, except the graph's sample
 * count, which MyGraphView takes from any thread and hands to its own drawing thread.
 */
class MeasureListener implements AnalysisListener {
	final MeasureController owner;

	MeasureListener(MeasureController owner) {this.owner = owner;}

	@Override
	public void onRecordingStopped()
	{
		if (SoundEngine.recording)
			owner.uiHandler.post(new UpdateRunnable(this));
	}

	@Override
	public void onLevelsUpdate(int frameIndex, int beatCount, int bpm)
	{
		if (!SoundEngine.recording)
			return;
		// Truncates (frameIndex + 1) * 0.016, so about one point per 62.5 frames; frame 999 gives 16,
		// frame 61 gives 0.
		int point = (int)((frameIndex + 1) * 0.016f);
		if (SoundEngine.discardRecord || (point < AppSettings.measureTime))
			owner.mainScreen.heartbeatGraph.onSampleCount(frameIndex);
		// lastBeatFrame moves only when the beat count changes, so the delta grows while one beat
		// lasts.
		owner.framesSinceBeat = frameIndex - owner.lastBeatFrame;
		if (beatCount != owner.lastBeatCount)
		{
			owner.lastBeatFrame = frameIndex;
			owner.lastBeatCount = beatCount;
			int markerIndex = SoundEngine.btSoundProc.getLatestHBPoint();
			if (markerIndex >= 0)
			{
				SoundEngine.beatMarkers[markerIndex + 1] = beatCount;
				int regularity1 = (int)(SoundEngine.btSoundProc.getRegularity(0) + 0.5f);
				// Only the second regularity is reduced modulo 200. The beat count occupies the low
				// bits, regularity1 starts at bit 16, and regularity2 starts at bit 24.
				int regularity2 = (int)(SoundEngine.btSoundProc.getRegularity(1) % 200 + 0.5f);
				// pack both regularities into the high bytes of the marker
				SoundEngine.beatMarkers[markerIndex + 1] |= (regularity1 << 16) | (regularity2 << 24);
			}
		}
		owner.currentPoint = point;
		owner.beatCount = beatCount;
		owner.bpm = bpm;
		// Reaching measureTime stops the measurement on the UI thread. Otherwise, for an adult
		// profile, a delta over 187 or abnormal input shows the try-again popup.
		if (!SoundEngine.discardRecord && (point >= AppSettings.measureTime))
		{
			Log.d("SongKei", String.format("@ measure stop, Index:%d,waveindex:%d", frameIndex, SoundEngine.recordedSamples));
			owner.uiHandler.post(new StopRunnable(this));
		}
		else if (!SoundEngine.discardRecord && BabyProfile.isAdultMode() && ((owner.framesSinceBeat > 187) || BTSoundProc.getAbnormalInput()) && SoundEngine.recording)
		{
			SoundEngine.playing = false;
			owner.mainScreen.showTryAgainPopup(true);
		}
	}

	@Override
	public void onSamplesRead(int count)
	{
	}

	@Override
	public void onRmsUpdate(float rms)
	{
		if (AppSettings.levelMeter)
		{// Frame Volume Display
			owner.sampleCount++;
			owner.sampleSum += rms;
			float avg;
			// Averages rms over blocks of 6 calls. The other calls post -1, so the meter receives
			// -1 between averages.
			if (owner.sampleCount == 6)
			{
				owner.sampleCount = 0;
				avg = owner.sampleSum / 6;
				owner.sampleSum = 0;
			}
			else
				avg = -1;
			owner.uiHandler.post(new VolumeRunnable(this, avg));
		}
	}
}
