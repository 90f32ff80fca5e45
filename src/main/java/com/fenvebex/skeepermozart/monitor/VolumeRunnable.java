/*
 * Passes an averaged level to the meter on the UI thread; values of -1 come from ticks between
 * averages.
 */
package com.fenvebex.skeepermozart.monitor;

class VolumeRunnable implements Runnable {
	final MeasureListener owner;
	private final float value;

	VolumeRunnable(MeasureListener owner, float value) {this.owner = owner; this.value = value;}

	@Override
	public void run() {owner.owner.mainScreen.updateMeter(value); }
}
