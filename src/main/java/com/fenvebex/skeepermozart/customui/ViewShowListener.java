/*
 * Sets ResultAnalysisPanel.needsRefresh for the length of a show animation, and starts the panel's
 * scrolling when the third graph view appears.
 */
package com.fenvebex.skeepermozart.customui;

import android.view.View;
import android.view.animation.Animation;

class ViewShowListener implements Animation.AnimationListener {
	
	private final View view;

	ViewShowListener(View view)	 {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		ResultAnalysisPanel.needsRefresh = true;
		// Scrolling starts only for graphViews[2], only outside scroll mode, and only when there
		// are records to scroll.
		if (!ResultAnalysisPanel.scrollMode && view == ResultAnalysisPanel.graphViews[2]) {
			if (ResultAnalysisPanel.records != null && ResultAnalysisPanel.records.length != 0) {
				ResultAnalysisPanel.startScroll();
			}
		}			
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		ResultAnalysisPanel.needsRefresh = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}	
}
