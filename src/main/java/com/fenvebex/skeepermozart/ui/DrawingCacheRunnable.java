/*
 * Builds the drawing cache of the fragment's root view. After a recording in adult mode, it also
 * shows the result analysis panel, slides it in and reports progress (5, 1) to the host.
 */
package com.fenvebex.skeepermozart.ui;

import android.view.View;

import com.fenvebex.skeepermozart.customui.ResultAnalysisPanel;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.ProgressListener;

class DrawingCacheRunnable implements Runnable {
	final MeasureFragment owner;

	DrawingCacheRunnable(MeasureFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.rootView.buildDrawingCache();
		if (owner.recorded && BabyProfile.isAdultMode()) {
			owner.resultAnalysisLayout.setVisibility(View.VISIBLE);
			ResultAnalysisPanel.slideIn(owner.resultAnalysisLayout);
			((ProgressListener) owner.host).onProgress(5, 1);
		}
	}
}
