/*
 * Timer task that forwards each tick to its controller's onTimerTick.
 */
package com.fenvebex.skeepermozart.monitor;

import java.util.TimerTask;

class MeasureTimerTask extends TimerTask {
	final MeasureController owner;

	MeasureTimerTask(MeasureController owner) {this.owner = owner;}

	@Override
	public void run() {owner.onTimerTick();}
}
