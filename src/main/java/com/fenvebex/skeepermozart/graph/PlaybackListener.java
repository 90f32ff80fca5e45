/*
 * Receives a sample position on progress and on seek, so an implementation can redraw its graph up
 * to or at that position.
 */
package com.fenvebex.skeepermozart.graph;

interface PlaybackListener {
	
	void onProgress(int position);
	
	void onSeek(int position);

}
