/*
 * Drives the heartbeat graph and vibration while a recording plays back. Each playback position
 * scrolls the graph cursor and posts a ProgressRunnable to the controller's uiHandler. Outside
 * baby mode, and with vibration enabled, it vibrates when a beat marker lies in the frames passed
 * since the last call. The controller's lastPlaybackPosition and nextVibrateIndex are shared
 * state, so playback should begin with them reset.
 */
package com.fenvebex.skeepermozart.monitor;

import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.PlaybackListener;
import com.fenvebex.skeepermozart.util.SoundEngine;

class HeartRateHandler implements PlaybackListener {
	final MeasureController owner;

	HeartRateHandler(MeasureController owner) {this.owner = owner;}

	@Override
	public void onPlaybackFinished()
	{
		// Puts the graph back at its start before the measure screen is cancelled.
		owner.mainScreen.heartbeatGraph.setOffset(0);
		owner.mainScreen.heartbeatGraph.scrollToCursor(0);
		owner.mainScreen.cancelMeasure();
	}

	@Override
	public void onPlaybackPaused()
	{
	}

	@Override
	public void onPlaybackResumed()
	{
		
	}
	
	@Override
	public void onPlaybackPosition(int position)
	{	
		// Negative or repeated positions are dropped, so the same frame never triggers twice.
		if ((position < 0) || (position == owner.lastPlaybackPosition))
			return;
		owner.lastPlaybackPosition = position;
		// For example, position 15360 gives cps (15360 + 640) / 8000 = 2 and frameNum 15360 / 128
		// = 120.
		int cps = (position + 640) / 8000;
		int frameNum = position / 128;
		owner.mainScreen.heartbeatGraph.scrollToCursor(frameNum);
		owner.uiHandler.post(new ProgressRunnable(this, cps));
		if (!BabyProfile.isBabyMode() && AppSettings.hbVibration)
		{
			// vibrate once if a beat was marked since the last position
			for (int i = owner.nextVibrateIndex; i <= frameNum; ++i)
			{
				if (SoundEngine.beatMarkers[i] > 0)
				{
					owner.vibrator.vibrate(100);
					break;
				}
			}
			// The next call scans from the frame after this one, so each frame is checked once and
			// at most one vibration fires per call.
			owner.nextVibrateIndex = frameNum + 1;
		}
	}
}
