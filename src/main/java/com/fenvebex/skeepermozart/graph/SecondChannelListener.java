/*
 * Redraws SoundEngine.levelHistory into alternateGraph as playback moves. onProgress clears the
 * overlay, relabels baseGraph for the visible window and draws the samples from offset up to
 * position. onSeek adds only the segment ending at position.
 */
package com.fenvebex.skeepermozart.graph;

import com.fenvebex.skeepermozart.util.SoundEngine;

class SecondChannelListener implements PlaybackListener {
	
	final MyGraphView view;
	
	SecondChannelListener(MyGraphView view) {
		this.view = view;
	}
	
	@Override
	public void onProgress(final int position) {
        view.clearOverlay();
        view.baseGraph.setRange(MyGraphView.offset, MyGraphView.offset + view.width);
        view.baseGraph.drawLabels();
		view.alternateGraph.drawSamples(SoundEngine.levelHistory, MyGraphView.offset, position - MyGraphView.offset);
	}

	@Override
	public void onSeek(int position) {
		view.alternateGraph.drawSegment(SoundEngine.levelHistory, position);
	}
}
