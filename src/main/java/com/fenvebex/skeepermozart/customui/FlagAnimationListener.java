/*
 * Keeps ResultAnalysisPanel.animating true from the start of an animation until its end, so the
 * panel can tell when a flag animation is running.
 */
package com.fenvebex.skeepermozart.customui;

import android.view.animation.Animation;

class FlagAnimationListener implements Animation.AnimationListener {
	
	@Override
	public void onAnimationEnd(Animation animation) {
		ResultAnalysisPanel.animating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
		ResultAnalysisPanel.animating = true;
	}	
}
