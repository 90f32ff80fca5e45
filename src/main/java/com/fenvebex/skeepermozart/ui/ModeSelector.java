/*
 * Keeps the mode-selection screen's buttons and labels in static arrays and tracks which mode is
 * highlighted. initModeViews must run first. It looks up and sizes the views, sends their clicks
 * to the activity (which must implement View.OnClickListener), and resets currentMode to -1 so
 * nothing is highlighted. setCurrentMode then moves the green label colour and the selected state
 * from the old index to the new one; calling it with the current index does nothing.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;

public class ModeSelector {

	/**
	 * Index into the button and label arrays, or -1 when nothing is highlighted; -1 makes
	 * setCurrentMode skip restoring a previous mode.
	 */
	public static int currentMode;

	private static ImageButton modeButtons[];
	private static TextView modeLabels[];

	public static void setCurrentMode(final int i) {
		if (i != currentMode) {
			modeLabels[i].setTextColor(AppSettings.COLOR_GREEN);
			if (currentMode >= 0) {
				modeLabels[currentMode].setTextColor(AppSettings.COLOR_GRAY);
			}

			modeButtons[i].setSelected(true);
			if (currentMode >= 0) {
				modeButtons[currentMode].setSelected(false);
			}

			currentMode = i;
		}
	}

	// 모드 버튼과 라벨 배열을 만든다.
	static {
		// The two arrays are sized from two separate id arrays, while initModeViews fills both
		// using the length of modeLayoutIds as its loop bound.
		modeButtons = new ImageButton[UiConstants.modeButtonIds.length];
		modeLabels = new TextView[UiConstants.modeTextIds.length];
	}

	public static void initModeViews(final Activity activity) {

		currentMode = -1;
		final RelativeLayout rlSelModeText = (RelativeLayout) activity.findViewById(R.id.rl_mode_sel_text);
		ImageUtils.setViewSize(rlSelModeText, -1, 490);

		final View selModeModes = activity.findViewById(R.id.rl_sel_mode_modes);
		ImageUtils.setViewSize(selModeModes, -1, 721);

		for (int i = 0 ; i < UiConstants.modeLayoutIds.length ; i++) {
			final RelativeLayout rlMode = (RelativeLayout) activity.findViewById(UiConstants.modeLayoutIds[i]);
			if (i == 0) {
				ImageUtils.setViewLayout(rlMode, 58, 0, 0, 0, 241, 376);
			} else {
				ImageUtils.setViewLayout(rlMode, 0, 0, 0, 0, 241, 376);
			}

			modeButtons[i] = (ImageButton) activity.findViewById(UiConstants.modeButtonIds[i]);
			ImageUtils.setViewSize(modeButtons[i], 241, 241);
			modeButtons[i].setOnClickListener((View.OnClickListener) activity);
			modeLabels[i] = (TextView) activity.findViewById(UiConstants.modeTextIds[i]);
		}

		final View selModeCheck = activity.findViewById(R.id.btn_sel_mode_select);
		ImageUtils.setViewSize(selModeCheck, 365, 124);
		selModeCheck.setOnClickListener((View.OnClickListener) activity);

		final View selModeCancel = activity.findViewById(R.id.btn_sel_mode_cancel);
		ImageUtils.setViewSize(selModeCancel, 365, 124);
		selModeCancel.setOnClickListener((View.OnClickListener) activity);
	}
}
