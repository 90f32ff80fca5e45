/*
 * Posted by HeartRateHandler to show a playback progress value on the beat duration view.
 */
package com.fenvebex.skeepermozart.monitor;

import com.fenvebex.skeepermozart.util.SoundEngine;

class ProgressRunnable implements Runnable {
	final HeartRateHandler owner;
	private final int heartRate;

	ProgressRunnable(HeartRateHandler owner, int heartRate) {this.owner = owner; this.heartRate = heartRate;}

	@Override
	public void run()
	{
		// Skipped when playback stopped between posting and running.
		if (SoundEngine.playing)
			MeasureController.mainScreen.beatDurationView.drawDurations(-2, heartRate);
	}
}
