/*
 * Hides a view with an animation. ResultAnalysisPanel.animating is set while the animation runs,
 * and the view becomes GONE only when it ends.
 */
package com.fenvebex.skeepermozart.customui;

import android.view.View;
import android.view.animation.Animation;

class ViewHideListener implements Animation.AnimationListener {
	
	private final View view;
	
	ViewHideListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		ResultAnalysisPanel.animating = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {				
		ResultAnalysisPanel.animating = false;				
		// GONE rather than INVISIBLE, so the hidden view also stops taking up layout space.
		view.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}	
}
