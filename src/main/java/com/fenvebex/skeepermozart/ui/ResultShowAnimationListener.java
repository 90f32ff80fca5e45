/*
 * Tracks the result panel's slide-in. animating is true while it runs; at the end the memo flag is
 * cleared, save and cancel are enabled and the panel is made visible.
 */
package com.fenvebex.skeepermozart.ui;

import android.view.View;
import android.view.animation.Animation;

import com.fenvebex.skeepermozart.R;

class ResultShowAnimationListener implements Animation.AnimationListener {
	private final View view;

	ResultShowAnimationListener(View view) {
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		MeasureResultUi.memoEdited = false;
		MeasureResultUi.animating = false;
		view.findViewById(R.id.btn_measure_result_save).setEnabled(true);
		view.findViewById(R.id.btn_measure_result_cancel).setEnabled(true);
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		MeasureResultUi.animating = true;
	}
}
