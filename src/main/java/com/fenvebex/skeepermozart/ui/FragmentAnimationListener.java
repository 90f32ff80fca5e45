/*
 * Clears the measure fragment's recording state once an animation ends; the start and repeat
 * callbacks do nothing.
 */
package com.fenvebex.skeepermozart.ui;

import android.view.animation.Animation;

class FragmentAnimationListener implements Animation.AnimationListener {
	
	final MeasureFragment fragment;
	
	FragmentAnimationListener(MeasureFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		fragment.setRecordingState(false);			
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}	
}
