/*
 * Builds the settings page from the static AppSettings values and writes the user's choices back
 * when the view is destroyed. onCreateView sets the radio groups, check boxes and spinner from
 * those values. It also shows the app version with the package's build time, hides or enables the
 * login-removal buttons according to the stored logins, and draws two dashed sample lines for the
 * average-graph options. onDestroyView copies each control back into AppSettings, stores the
 * choices, and resets the Bluetooth manager's mode when the audio-force choice changed. Button
 * clicks go to SettingsClickListener.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.database.SettingsDao;
import com.fenvebex.skeepermozart.g.AppPreferences;
import com.fenvebex.skeepermozart.util.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SettingsFragment extends BaseFragment {

	/**
	 * The views are kept as fields because onDestroyView reads their state after onCreateView
	 * returns.
	 */
	CheckBox showIntroCheck;
	CheckBox hbindCheck;
	CheckBox fetregCheck;
	CheckBox avgCurrHgCheck;
	CheckBox avgTotalHgCheck;
	ImageView avgCurrHgImage;
	ImageView avgTotalHgImage;
	CheckBox vibrationCheck;
	CheckBox micLineInCheck;
	CheckBox audioForceCheck;
	CheckBox levelMeterCheck;

	Spinner recTimeSpinner;

	RadioGroup graphGroup;
	RadioGroup historyGroup;

	Button deleteTwitterButton;
	Button deleteFacebookButton;
	Button backupButton;
	Button restoreButton;

	View rootView;

	/**
	 * Whether a login token or name is stored for each service, read once in onCreateView.
	 */
	boolean hasTwitterLogin;
	boolean hasFacebookLogin;

	View.OnClickListener clickListener = new SettingsClickListener(this);

	@Override
	public void refreshPage() {
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fgmt_setting_view, parent, false);
		TextView tvSMVersion = (TextView) view.findViewById(R.id.tv_sm_version);

		rootView = view;

		graphGroup = (RadioGroup) view.findViewById(R.id.rg_setting_graph);
		// graphMode 16 checks the amp button; any other value leaves the layout's default.
		// onDestroyView writes 17 for the enhanced button and 16 for anything else.
		if (AppSettings.graphMode == 16) {
			graphGroup.check(R.id.rb_setting_graph_amp);
		}
		historyGroup = (RadioGroup) view.findViewById(R.id.rg_setting_history_sort);
		// historyLatestFirst false checks oldest. onDestroyView sets it true only when latest is checked.
		if (!AppSettings.historyLatestFirst) {
			historyGroup.check(R.id.rb_setting_hs_oldest);
		}

		// 빌드 시각을 classes.dex 항목의 시각에서 얻는다.
		String dateString = "";
		// The build time shown is the modification time of the classes.dex entry in the installed
		// package file. Any failure, including a missing entry, leaves the date string empty.
		try {
			final ApplicationInfo ai = MainView.mainActivity.getPackageManager().getApplicationInfo(MainView.mainActivity.getPackageName(), 0);
			try (ZipFile zf = new ZipFile(ai.sourceDir)) {
				final ZipEntry ze = zf.getEntry("classes.dex");
				final long time = ze.getTime();
				// Formatted with the default locale's short date and time style.
				dateString = SimpleDateFormat.getInstance().format(new Date(time));
			}
		} catch (Exception e) {
		}

		try {
			PackageInfo info = MainView.mainActivity.getPackageManager().getPackageInfo(MainView.mainActivity.getPackageName(), 0);
			// Shows the version name with the build time on a second line in brackets; if the
			// package lookup fails, only the name and build time appear.
			tvSMVersion.setText("Skeeper Mozart V" + info.versionName + "\n[" + dateString + "]");
		} catch (PackageManager.NameNotFoundException e) {
			tvSMVersion.setText("Skeeper Mozart " + dateString);
		}

		tvSMVersion.setOnLongClickListener(new DeveloperModeLongClickListener(this));

		// An empty stored token or name counts as no login. equals is called on the returned
		// value, so these getters must not return null.
		hasTwitterLogin = !AppPreferences.getInstance((Context) host).getTwitterToken().equals("");
		hasFacebookLogin = !AppPreferences.getInstance((Context) host).getFacebookName().equals("");

		// With neither login stored, the whole removal area is hidden and the button fields stay
		// null. Otherwise each button is clickable only for a stored login and disabled for the
		// other.
		if (!hasFacebookLogin && !hasTwitterLogin) {
			view.findViewById(R.id.rl_setting_del_login).setVisibility(View.GONE);
		} else {
			deleteTwitterButton = (Button) view.findViewById(R.id.btn_delete_twitter);
			deleteFacebookButton = (Button) view.findViewById(R.id.btn_delete_facebook);

			if (hasTwitterLogin) {
				deleteTwitterButton.setOnClickListener(clickListener);
			} else {
				deleteTwitterButton.setEnabled(false);
			}

			if (hasFacebookLogin) {
				deleteFacebookButton.setOnClickListener(clickListener);
			} else {
				deleteFacebookButton.setEnabled(false);
			}
		}

		// backup & restore
		backupButton = (Button) view.findViewById(R.id.btn_backup_database);
		restoreButton = (Button) view.findViewById(R.id.btn_restore_database);
		backupButton.setOnClickListener(clickListener);
		restoreButton.setOnClickListener(clickListener);

		showIntroCheck = (CheckBox) view.findViewById(R.id.cb_setting_show_intro);
		showIntroCheck.setChecked(AppSettings.showIntro);
		vibrationCheck = (CheckBox) view.findViewById(R.id.cb_setting_vibration);
		vibrationCheck.setChecked(AppSettings.hbVibration);
		hbindCheck = (CheckBox) view.findViewById(R.id.cb_setting_show_hbind);
		hbindCheck.setChecked(AppSettings.showHbind);
		fetregCheck = (CheckBox) view.findViewById(R.id.cb_setting_show_fetreg);
		fetregCheck.setChecked(AppSettings.showFetreg);
		avgCurrHgCheck = (CheckBox) view.findViewById(R.id.cb_setting_show_avg_curr_hg);
		avgCurrHgCheck.setChecked(AppSettings.showSelavgihg);
		avgTotalHgCheck = (CheckBox) view.findViewById(R.id.cb_setting_show_avg_total_hg);
		avgTotalHgCheck.setChecked(AppSettings.showTotavgihg);
		avgCurrHgImage = (ImageView) view.findViewById(R.id.iv_setting_show_avg_curr_hg);
		avgTotalHgImage = (ImageView) view.findViewById(R.id.iv_setting_show_avg_total_hg);

		// 근접마이크 라인인 사용 여부에 따라 실제적인 Sensitivity Level을 처리한다.
		micLineInCheck = (CheckBox) view.findViewById(R.id.cb_setting_miclinein);
		// Sensitivity level 2 shows as checked, and any other level as unchecked. onDestroyView
		// maps checked back to 2 and unchecked to 0, so any other level is not kept.
		micLineInCheck.setChecked((AppSettings.sensitivityLevel == 2) ? true : false);

		audioForceCheck = (CheckBox) view.findViewById(R.id.cb_setting_audioforce);
		audioForceCheck.setChecked(AppSettings.audioForce);
		// When the box starts checked, it is disabled while audioForceLocked is set.
		if (AppSettings.audioForce) {
			audioForceCheck.setEnabled(!AppSettings.audioForceLocked);
		}

		levelMeterCheck = (CheckBox) view.findViewById(R.id.cb_setting_levelmeter);
		levelMeterCheck.setChecked(AppSettings.levelMeter);

		// 그래프 이미지에 대한 그림을 그린다.
		// 그래프의 높이는 체크박스의 높이와 같이 설정한다.
		avgTotalHgCheck.measure(0, 0);
		float height = avgTotalHgCheck.getMeasuredHeight();

		Paint paint = new Paint();
		Bitmap avgCurrBmp = Bitmap.createBitmap((int) (200 * UiConstants.scaleX), (int) height, Bitmap.Config.ARGB_8888);
		Canvas avgCurrCanvas = new Canvas(avgCurrBmp);
		Bitmap avgTotalBmp = Bitmap.createBitmap((int) (200 * UiConstants.scaleX), (int) height, Bitmap.Config.ARGB_8888);
		Canvas avgTotalCanvas = new Canvas(avgTotalBmp);

		float middle = (float) (height * 0.5);
		// The current-average sample uses the pattern 18 on, 2 off, 2 on, 2 off, and the
		// total-average sample uses 7 on, 3 off. Both are the same pink, 2 wide, across the middle
		// of the bitmap.
		DashPathEffect pe1 = new DashPathEffect(new float[]{7, 3}, 1);
		DashPathEffect pe2 = new DashPathEffect(new float[]{18, 2, 2, 2}, 2);

		paint.setStrokeWidth(2);
		paint.setPathEffect(pe2);
		paint.setColor(Color.argb(255, 255, 174, 201));
		avgCurrCanvas.drawLine(0, middle, 200 * UiConstants.scaleX, middle, paint);
		avgCurrHgImage.setImageDrawable(new BitmapDrawable(getResources(), avgCurrBmp));

		paint.setPathEffect(pe1);
		avgTotalCanvas.drawLine(0, middle, 200 * UiConstants.scaleX, middle, paint);
		avgTotalHgImage.setImageDrawable(new BitmapDrawable(getResources(), avgTotalBmp));

		recTimeSpinner = (Spinner) view.findViewById(R.id.sp_rectime);
		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource((Context) host, R.array.sa_rectime, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		recTimeSpinner.setAdapter(adapter1);

		// Spinner item 0 stands for a measureTime of 30, and any other value selects item 1.
		if (AppSettings.measureTime == 30) {
			recTimeSpinner.setSelection(0);
		} else {
			recTimeSpinner.setSelection(1);
		}

		return view;
	}

	@Override
	public void showOption(final int optionId) {
	}

	@Override
	public void onDestroyView() {

		// Any graph button other than the enhanced one, including none checked, stores 16.
		if (graphGroup.getCheckedRadioButtonId() == R.id.rb_setting_graph_enh) {
			AppSettings.graphMode = 17;
		} else {
			AppSettings.graphMode = 16;
		}
		AppSettings.historyLatestFirst = (historyGroup.getCheckedRadioButtonId() == R.id.rb_setting_hs_latest);

		// Saved once graphMode and historyLatestFirst are set, before the fields below are copied from
		// the views.
		SettingsDao.saveSettings();

		// Each remaining control is copied into AppSettings and then stored through AppPreferences
		// with true as the second argument.
		AppSettings.showIntro = showIntroCheck.isChecked();
		AppPreferences.getInstance((Context) host).setShowIntro(AppSettings.showIntro, true);

		AppSettings.hbVibration = vibrationCheck.isChecked();
		AppPreferences.getInstance((Context) host).setHbVibration(AppSettings.hbVibration, true);

		AppSettings.showHbind = hbindCheck.isChecked();
		AppPreferences.getInstance((Context) host).setShowHbind(AppSettings.showHbind, true);

		AppSettings.showFetreg = fetregCheck.isChecked();
		AppPreferences.getInstance((Context) host).setShowFetreg(AppSettings.showFetreg, true);

		AppSettings.showSelavgihg = avgCurrHgCheck.isChecked();
		AppPreferences.getInstance((Context) host).setShowSelavgihg(AppSettings.showSelavgihg, true);

		AppSettings.showTotavgihg = avgTotalHgCheck.isChecked();
		AppPreferences.getInstance((Context) host).setShowTotavgihg(AppSettings.showTotavgihg, true);

		// Position 0 gives 0 + 30 = 30; any other position gives 30 + 30 = 60.
		int level = (recTimeSpinner.getSelectedItemPosition() == 0) ? 0 : 30;
		level += 30;

		AppSettings.measureTime = level;
		AppPreferences.getInstance((Context) host).setMeasureTime(AppSettings.measureTime, true);

		// 근접마이크 라인인 체크박스를 사용할지의 여부에 따라 Sensitivity Level을 쓴다.
		AppSettings.sensitivityLevel = (micLineInCheck.isChecked()) ? 2 : 0;
		// The stored preference is a boolean, true when the level just set is above 0, which
		// happens only when the box is checked.
		AppPreferences.getInstance((Context) host).setEnableMicli((AppSettings.sensitivityLevel > 0) ? true : false, true);

		// The old value is kept so the Bluetooth manager is touched only when the choice changed.
		// It then uses RFCOMM when audio force is off, and its mode is set to -1.
		boolean previousAudioForce = AppSettings.audioForce;
		AppSettings.audioForce = audioForceCheck.isChecked();
		AppPreferences.getInstance((Context) host).setAudioForce(AppSettings.audioForce, true);

		if (previousAudioForce != AppSettings.audioForce) {
			BluetoothManager.getInstance().useRfcomm = !AppSettings.audioForce;
			BluetoothManager.getInstance().mode = -1;
		}

		AppSettings.levelMeter = levelMeterCheck.isChecked();
		AppPreferences.getInstance((Context) host).setLevelMeter(AppSettings.levelMeter, true);

		super.onDestroyView();

	}
}
