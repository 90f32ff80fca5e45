/*
 * Tracks a slide-out animation: animating is true while it runs, and at the end animating is
 * cleared and the view is set GONE.
 */
package com.fenvebex.skeepermozart.ui;

import android.view.View;
import android.view.animation.Animation;

class ViewHideAnimationListener implements Animation.AnimationListener {
	private final View view;

	ViewHideAnimationListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		MeasureResultUi.animating = false;
		view.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		MeasureResultUi.animating = true;
	}
}
