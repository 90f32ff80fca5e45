/*
 * Stops recording on the UI thread once MeasureListener sees the measurement time reached.
 */
package com.fenvebex.skeepermozart.monitor;

import com.fenvebex.skeepermozart.util.SoundEngine;

class StopRunnable implements Runnable {
	final MeasureListener owner;

	StopRunnable(MeasureListener owner) {this.owner = owner;}

	@Override
	public void run()
	{
		// Checked again because recording may have ended between posting and running.
		if (SoundEngine.recording)
			MeasureController.mainScreen.stopRecording();
	}
}
