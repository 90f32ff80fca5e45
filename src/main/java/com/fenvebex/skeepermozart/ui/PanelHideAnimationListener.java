/*
 * Sets the result analysis panel to GONE when its hide animation ends, so the panel stays visible
 * while the animation plays.
 */
package com.fenvebex.skeepermozart.ui;

import android.view.View;
import android.view.animation.Animation;

class PanelHideAnimationListener implements Animation.AnimationListener {
	final MeasureFragment owner;

	PanelHideAnimationListener(MeasureFragment host) {
		owner = host;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		owner.resultAnalysisLayout.setVisibility(View.GONE);
	}

}
