package com.fenvebex.skeepermozart.monitor;

/**
 * Stops unconditionally; onRecordingStopped posts it only while recording.
 */
class UpdateRunnable implements Runnable {
	final MeasureListener owner;

	UpdateRunnable(MeasureListener owner) {this.owner = owner;}

	@Override
	public void run()
	{
		MeasureController.mainScreen.stopRecording();
	}
}
