/*
 * Drives the point-by-point reveal of a ResultGraph: each run draws one frame and reposts itself
 * until every point is shown.
 */
package com.fenvebex.skeepermozart.graph;

class AnimationTask implements Runnable {

	final ResultGraph graph;
	
	AnimationTask(ResultGraph graph) {
		this.graph = graph;
	}
	
	@Override
	public void run() {		
		graph.advanceAnimation();
		if(graph.animStep < graph.pointCount) {
			graph.handler.postDelayed(this, graph.animDelay);
		}
	}	
}
