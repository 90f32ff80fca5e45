/*
 * Shows the baby-profile list with a large add/modify button and two shortcut buttons. Tapping a
 * row makes it the current profile and switches the button to modify mode; tapping the selected
 * row again undoes that. A long press turns the row's mode icon into a delete control, confirmed
 * through ProfileListClickListener and DeleteConfirmListener. The adapter's currentPosition and
 * deletePosition track those two rows. The add/modify button rotates, and AnimationRunnable later
 * calls sendAddCommand, which reports add or modify to the host.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.adapter.ModeAdapter;
import com.fenvebex.skeepermozart.database.ProfileDao;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;

import junit.framework.Assert;

public class ProfileFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	// 삭제 작업을 신속하게 처리하기 위한 객체
	private TextView deleteTextView = null;

	// 선택된 item의 mode icon을 신속하게 처리하기 위한 객체
	TextView selectedModeView = null;

	/**
	 * Name text of the selected row; it is dark gray while selected and set back to white by
	 * selectItem.
	 */
	private TextView selectedNameView = null;

	ImageButton addModifyButton;
	ImageButton measureButton;
	ImageButton historyButton;

	TextView addButtonText;

	ListView profileList;

	ModeAdapter profileAdapter;

	// 수정 모드 여부를 나타낸다.
	private boolean modifying;

	/**
	 * Set by ProfileListClickListener on every click and released when that click's action is done.
	 * While it is set, further clicks are ignored.
	 */
	boolean clickLocked = false;

	View.OnClickListener clickListener = new ProfileListClickListener(this);

	/**
	 * Set by onItemLongClick and consumed by the next onItemClick, which then returns at once.
	 */
	private boolean skipItemClick = false;

	Animation rotateAnimation;

	/**
	 * Handler created in onCreateView, used to post animationRunnable one second after the
	 * rotation starts.
	 */
	Handler handler;

	Runnable animationRunnable;

	@Override
	public void refreshPage() {
	}

	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fgmt_profile_view, parent, false);

		pageId = 0;

		final RelativeLayout rlProfileBtnArea = (RelativeLayout) view.findViewById(R.id.rl_profile_btn_area);
		ImageUtils.setViewSize(rlProfileBtnArea, -1, 590);

		addModifyButton = (ImageButton) view.findViewById(R.id.btn_profile_add_modify);
		ImageUtils.setViewSize(addModifyButton, 304, 304);
		measureButton = (ImageButton) view.findViewById(R.id.ib_profile_measure_direct);
		ImageUtils.setViewSize(measureButton, 120, 160);
		historyButton = (ImageButton) view.findViewById(R.id.ib_profile_history_direct);
		ImageUtils.setViewSize(historyButton, 120, 160);

		addModifyButton.setOnClickListener(clickListener);
		measureButton.setOnClickListener(clickListener);
		historyButton.setOnClickListener(clickListener);

		addButtonText = (TextView) view.findViewById(R.id.tv_profile_btn_text);
		addButtonText.setText(getResources().getString(R.string.profile_am_add));

		profileList = (ListView) view.findViewById(R.id.lv_profile_list);
		profileList.setOnItemClickListener(this);
		profileList.setOnItemLongClickListener(this);

		if (BabyProfile.profiles != null) {
			profileAdapter = new ModeAdapter((Context) host, R.layout.listview_profile, BabyProfile.profiles);
			profileList.setAdapter(profileAdapter);
		}

		// 세부 멤버변수들을 초기화한다.
		modifying = false;
		deleteTextView = null;
		selectedModeView = null;
		// -1 in both positions means no row is selected and none is marked for deletion.
		profileAdapter.deletePosition = -1;
		profileAdapter.currentPosition = -1;

		rotateAnimation = AnimationUtils.loadAnimation((Context) host, R.anim.rotate_btn);
		handler = new Handler();
		animationRunnable = new AnimationRunnable(this);

		return view;
	}

	@Override
	public void showOption(final int optionId) {
		switch (optionId) {
			case 12 :
				if (modifying) {
					modifying = false;
					addButtonText.setText(getResources().getString(R.string.profile_am_add));
					addModifyButton.setBackgroundResource(R.drawable.icon_add);
				}
				break;
			default :
				break;
		}
	}

	// 삭제 버튼 토글
	void toggleDelete(final View view) {

		Drawable image;

		// First the row that currently shows the delete control is restored: its profile's mode
		// icon comes back, and its text and click handler are cleared. This reads deletePosition,
		// so that field must still point at the old row.
		if (deleteTextView != null) {
			final BabyProfile profile = BabyProfile.profiles.get(profileAdapter.deletePosition);
			image = getResources().getDrawable(GuideResources.modeIcons[profile.type]);
			// A 146-unit square scaled by scaleY and anchored right, drawn left of the right-drawable
			// position.
			image.setBounds((int) (-146 * UiConstants.scaleY), 0, 0, (int) (146 * UiConstants.scaleY));
			deleteTextView.setCompoundDrawables(null, null, image, null);
			deleteTextView.setOnClickListener(null);
			deleteTextView.setText("");
			deleteTextView = null;
		}

		// A non-null view gets the delete icon and text, and sends its clicks to clickListener,
		// which opens the confirm dialog; the caller sets deletePosition afterwards. With null,
		// only the reset to -1 happens.
		if (view != null) {
			image = getResources().getDrawable(R.drawable.icon_del);
			image.setBounds((int) (-146 * UiConstants.scaleY), 0, 0, (int) (146 * UiConstants.scaleY));
			final TextView tvDelete = (TextView) view.findViewById(R.id.tv_mode_in_list);

			Assert.assertTrue(tvDelete != null);
			tvDelete.setCompoundDrawables(null, null, image, null);
			tvDelete.setText("delete");
			tvDelete.setOnClickListener(clickListener);
			deleteTextView = tvDelete;

		} else {
			profileAdapter.deletePosition = -1;
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		if (skipItemClick) {
			skipItemClick = false;
			return;
		}

		// Tapping the row that is already selected deselects it: add mode comes back, any delete
		// control is cleared, and selectItem hides the shortcut buttons.
		if (position == profileAdapter.currentPosition) {
			showOption(12);
			toggleDelete(null);
			modifying = false;
			selectItem(null, -1);
		} else {
			// Any other row becomes the current profile with its stored picture, and the host is
			// told with code 3. The big button then shows that picture, or a placeholder icon when
			// there is none.
			final BabyProfile row = BabyProfile.profiles.get(position);
			Bitmap bitmap = ProfileDao.getProfilePicture(row.profileId);
			BabyProfile.setCurrent(row, bitmap);
			host.onValuesChanged(pageId, 3);

			toggleDelete(null);
			modifying = true;
			addButtonText.setText(getResources().getString(R.string.profile_am_modify));
			if (bitmap != null) {
				addModifyButton.setBackground(new BitmapDrawable(getResources(), bitmap));
			} else {
				addModifyButton.setBackgroundResource(R.drawable.icon_picture);
			}
			selectItem(view, position);
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// Marks this row for deletion once toggleDelete has restored the earlier one.
		// DeleteConfirmListener later reads deletePosition.
		toggleDelete(view);
		profileAdapter.deletePosition = position;

		// onItemLongClick returns false, so the ListView can still report a click for this same
		// press; the flag makes onItemClick ignore it.
		skipItemClick = true;

		return false;
	}

	// 선택된 item의 색깔, mode icon을 변경한다.
	final void selectItem(final View view, final int position) {

		Drawable image;

		// 삭제가 완료되면 view가 null이 된다.
		if (selectedModeView != null && profileAdapter.currentPosition >= 0) {
			// The previously selected row gets its normal mode icon and white name back;
			// currentPosition must still index that row in profiles here.
			BabyProfile row = BabyProfile.profiles.get(profileAdapter.currentPosition);
			image = getResources().getDrawable(GuideResources.modeIcons[row.type]);
			image.setBounds((int) (-146 * UiConstants.scaleY), 0, 0, (int) (146 * UiConstants.scaleY));
			selectedModeView.setCompoundDrawables(null, null, image, null);
			selectedModeView = null;
			profileAdapter.currentPosition = -1;

			selectedNameView.setTextColor(Color.WHITE);
		}

		// A non-null view becomes the selection, with the icon from modeIconsSelected, a dark gray
		// name and visible shortcut buttons. Null clears the selection and hides those buttons.
		if (view != null) {
			BabyProfile row = BabyProfile.profiles.get(position);
			image = getResources().getDrawable(GuideResources.modeIconsSelected[row.type]);

			image.setBounds((int) (-146 * UiConstants.scaleY), 0, 0, (int) (146 * UiConstants.scaleY));
			TextView tvMode = (TextView) view.findViewById(R.id.tv_mode_in_list);

			Assert.assertTrue(tvMode != null);

			tvMode.setCompoundDrawables(null, null, image, null);
			selectedModeView = tvMode;

			TextView tvName = (TextView) view.findViewById(R.id.tv_name_in_list);
			tvName.setTextColor(AppSettings.COLOR_DARK_GRAY);
			selectedNameView = tvName;

			profileAdapter.currentPosition = position;

			measureButton.setVisibility(View.VISIBLE);
			historyButton.setVisibility(View.VISIBLE);
		} else {
			selectedModeView = null;
			profileAdapter.currentPosition = -1;

			measureButton.setVisibility(View.GONE);
			historyButton.setVisibility(View.GONE);
		}
	}

	// 버튼 애니메이션이 끝난 뒤 추가 또는 수정을 요청한다.
	final void sendAddCommand() {

		// Clears the button background, which may still hold the selected profile's picture. The
		// host code is 20482 in modify mode and 20481 otherwise.
		addModifyButton.setBackground(null);
		if (modifying) {
			host.onValuesChanged(pageId, 20482);
		} else {
			host.onValuesChanged(pageId, 20481);
		}

		// Releases the lock that ProfileListClickListener set when the add/modify button was
		// tapped, so the next click is accepted.
		clickLocked = false;
	}
}
