/*
 * When run, calls waitForDrawSignal on the MyGraphView it was given.
 */
package com.fenvebex.skeepermozart.graph;

class RedrawTask implements Runnable {

	final MyGraphView view;
	
	RedrawTask(MyGraphView v) {
		view = v;
	}
	
	@Override
	public void run() {
		view.waitForDrawSignal();
	}	
}
