/*
 * Lays out and drives the result panel shown after a measurement. setup sizes the condition and
 * memo blocks, caches the condition views and wires their clicks to the activity.
 * showMeasureResult fills the condition items for the current profile type, puts the placeholder
 * in the memo and slides the panel up; hideMeasureResult slides it down. The two animation
 * listeners keep animating set while either animation runs.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;

import junit.framework.Assert;

/**
 * Static holder for the measurement result panel. setup must run before selectCondition or
 * showMeasureResult, because it fills the view arrays and memoEditText.
 */
public class MeasureResultUi {
	/**
	 * Kept from setup and read by the animations and by MemoFocusListener, which uses it to load
	 * the placeholder string.
	 */
	static Activity activity;

	public static EditText memoEditText;
	private static RelativeLayout memoLayout;
	/**
	 * Both arrays are indexed like UiConstants.conditionLayoutIds, conditionRadioIds and
	 * conditionTextIds, which setup reads in parallel.
	 */
	private static TextView[] conditionLabels = new TextView[UiConstants.conditionLayoutIds.length];
	private static ImageButton[] conditionButtons = new ImageButton[UiConstants.conditionLayoutIds.length];

	public static int selectedCondition = 0;
	/**
	 * Set true when focus clears the placeholder, and reset to false by setup and at the end of
	 * the show animation.
	 */
	public static boolean memoEdited = false;
	public static int measuredBpm;

	/**
	 * True from the start to the end of each show or hide animation.
	 */
	public static boolean animating = false;

	/**
	 * index must lie within the view arrays. The old condition is repainted before
	 * selectedCondition is overwritten, so the assignment must stay last.
	 */
	public static void selectCondition(int index) {
		if (index != selectedCondition) {
			conditionLabels[index].setTextColor(AppSettings.COLOR_GREEN);
			conditionLabels[selectedCondition].setTextColor(AppSettings.COLOR_GRAY);
			conditionButtons[index].setSelected(true);
			conditionButtons[selectedCondition].setSelected(false);
			selectedCondition = index;
		}
	}

	public static void setup(Activity activity) {
		MeasureResultUi.activity = activity;

		RelativeLayout textLayout = (RelativeLayout) activity
				.findViewById(R.id.rl_condition_text);
		ImageUtils.setViewLayout(textLayout, 58, 149, 0, 0, 0, 0);

		memoLayout = (RelativeLayout) activity
				.findViewById(R.id.rl_mymemo_text);
		ImageUtils.setViewLayout(memoLayout, 58, 177, 0, 0, 0, 0);

		for (int index = 0; index < UiConstants.conditionLayoutIds.length; ++index) {
			RelativeLayout r = (RelativeLayout) activity
					.findViewById(UiConstants.conditionLayoutIds[index]);
			// Items 0 and 4 get 58 as their first layout value and the others get 0; every item
			// takes 241 and 376 as its last two values.
			if (index == 0 || index == 4) {
				ImageUtils.setViewLayout(r, 58, 0, 0, 0, 241, 376);
			} else {
				ImageUtils.setViewLayout(r, 0, 0, 0, 0, 241, 376);
			}
			conditionButtons[index] = (ImageButton) activity
					.findViewById(UiConstants.conditionRadioIds[index]);
			conditionLabels[index] = (TextView) activity
					.findViewById(UiConstants.conditionTextIds[index]);
			// The activity is cast to View.OnClickListener, so it must implement that interface or
			// setup throws ClassCastException.
			conditionButtons[index].setOnClickListener((View.OnClickListener) activity);
			ImageUtils.setViewSize(conditionButtons[index], 241, 241);
		}
		// Item 0 starts highlighted, matching the initial value of selectedCondition.
		conditionButtons[0].setSelected(true);
		conditionLabels[0].setTextColor(AppSettings.COLOR_GREEN);

		memoEditText = (EditText) activity.findViewById(R.id.et_measure_memo);

		memoEditText.setLines(4);
		memoEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		memoEditText.setOnFocusChangeListener(new MemoFocusListener());

		View view = activity.findViewById(R.id.btn_measure_result_save);
		ImageUtils.setViewSize(view, 365, 124);
		view.setOnClickListener((View.OnClickListener) activity);

		view = activity.findViewById(R.id.btn_measure_result_cancel);
		ImageUtils.setViewSize(view, 365, 124);
		view.setOnClickListener((View.OnClickListener) activity);

		memoEdited = false;
	}

	public static void hideMeasureResult(View view) {
		// The view stays visible during slide_out_down; ViewHideAnimationListener sets it GONE
		// only when the animation ends.
		Animation animation = AnimationUtils.loadAnimation(activity,
				R.anim.slide_out_down);
		animation.setAnimationListener(new ViewHideAnimationListener(view));
		view.startAnimation(animation);
	}

	public static void showMeasureResult(View view) {
		// MemoFocusListener compares the memo text with this same string to decide whether to
		// clear it.
		memoEditText.setText(activity
				.getString(R.string.measure_result_input_text));

		Assert.assertTrue(BabyProfile.current != null);
		// Type 2 uses the baby icons and names. The count is halved by integer division, so with 7
		// items, indices 0 to 2 are shown and 3 to 6 hidden, and the memo block moves to -199.
		if (BabyProfile.current.type == 2) {
			Resources res = MainView.mainActivity.getResources();
			selectedCondition = 0;
			TextView titleText = (TextView) activity
					.findViewById(R.id.tv_condition_text);
			titleText.setText(activity.getResources().getString(
					R.string.measure_result_condition));

			// Only the first half of the condition items is shown for this type
			int i;
			ImageUtils.setViewLayout(memoLayout, 58, -199, 0, 0, 0, 0);
			for (i = 0; i < UiConstants.conditionLayoutIds.length / 2; ++i) {
				conditionButtons[i]
						.setBackgroundResource(GuideResources.conditionButtonIconsBaby[i]);
				conditionLabels[i]
						.setText(res
								.getString(GuideResources.conditionNameIdsBaby[i]));
			}
			for (i = UiConstants.conditionLayoutIds.length / 2; i < UiConstants.conditionLayoutIds.length; ++i) {
				conditionButtons[i].setVisibility(View.GONE);
				conditionLabels[i].setVisibility(View.GONE);
			}
		} else {
			Resources res = MainView.mainActivity.getResources();
			selectedCondition = 0;
			ImageUtils.setViewLayout(memoLayout, 58, 177, 0, 0, 0, 0);
			for (int index = 0; index < UiConstants.conditionLayoutIds.length; ++index) {
				// Items hidden by an earlier type 2 show are made visible again.
				if (index >= UiConstants.conditionLayoutIds.length / 2) {
					conditionButtons[index].setVisibility(View.VISIBLE);
					conditionLabels[index].setVisibility(View.VISIBLE);
				}
				// Type 3 uses conditionButtonIconsAnimal with conditionNameIdsAnimal; every other type
				// uses conditionButtonIcons with conditionNameIds.
				if (BabyProfile.current.type == 3) {
					conditionButtons[index]
							.setBackgroundResource(GuideResources.conditionButtonIconsAnimal[index]);
					conditionLabels[index]
							.setText(res
									.getString(GuideResources.conditionNameIdsAnimal[index]));
				} else {
					conditionButtons[index]
							.setBackgroundResource(GuideResources.conditionButtonIcons[index]);
					conditionLabels[index]
							.setText(res
									.getString(GuideResources.conditionNameIds[index]));
				}
			}
			TextView titleText = (TextView) activity
					.findViewById(R.id.tv_condition_text);
			if (BabyProfile.current.type == 3) {
				titleText.setText(activity.getResources().getString(
						R.string.measure_result_animals));
			} else {
				titleText.setText(activity.getResources().getString(
						R.string.measure_result_condition));
			}
		}

		// Save and cancel are enabled and the view made visible only when slide_in_up ends,
		// through ResultShowAnimationListener.
		Animation a = AnimationUtils.loadAnimation(activity,
				R.anim.slide_in_up);
		a.setAnimationListener(new ResultShowAnimationListener(view));
		view.startAnimation(a);
	}

}
