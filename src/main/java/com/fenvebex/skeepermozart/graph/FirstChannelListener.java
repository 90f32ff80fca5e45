/*
 * Redraws SoundEngine.heartRates into defaultGraph as playback moves. onProgress clears the
 * overlay, relabels baseGraph for the visible window and draws the samples from offset up to
 * position. onSeek adds only the segment ending at position.
 */
package com.fenvebex.skeepermozart.graph;

import com.fenvebex.skeepermozart.util.SoundEngine;

class FirstChannelListener implements PlaybackListener {
	
	final MyGraphView view;
	
	FirstChannelListener(MyGraphView view) {
		this.view = view;
	}
	
	@Override
	public void onProgress(final int position) {
        view.clearOverlay();
        view.baseGraph.setRange(MyGraphView.offset, MyGraphView.offset + view.width);
        view.baseGraph.drawLabels();
		view.defaultGraph.drawSamples(SoundEngine.heartRates, MyGraphView.offset, position - MyGraphView.offset);
	}

	@Override
	public void onSeek(int position) {
		view.defaultGraph.drawSegment(SoundEngine.heartRates, position);
    }
}
