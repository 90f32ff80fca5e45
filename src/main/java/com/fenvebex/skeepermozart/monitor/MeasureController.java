/*
 * Coordinates a heartbeat measurement: it starts recording, polls progress on a Timer, and owns
 * the listeners that SoundEngine and playback call back into. MeasureListener writes the counters
 * here as analysis arrives. onTimerTick reads them on the Timer thread and posts UiUpdater to
 * uiHandler when they change. Static helpers map a measured value or index to a colour or state
 * through age-based threshold tables from AppSettings, chosen by the current baby profile's type.
 * It also builds the share dialog and the half-size bitmaps that ShareClickListener sends out.
 */
package com.fenvebex.skeepermozart.monitor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.customui.ResultAnalysisPanel;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.ui.MeasureFragment;
import com.fenvebex.skeepermozart.util.AnalysisListener;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;
import com.fenvebex.skeepermozart.util.PlaybackListener;
import com.fenvebex.skeepermozart.util.SoundEngine;

import java.util.Timer;
import java.util.TimerTask;

public class MeasureController
{
	/**
	 * Static and overwritten by each new controller; the helper classes reach the screen through
	 * this field.
	 */
	public static MeasureFragment mainScreen;
	public static boolean attachRawRecording = false;

	public static int DEFAULT_COLOR;
	private Timer uiTimer;
	private TimerTask uiTimerTask;
	/**
	 * Point and beat counters are written by MeasureListener and read by onTimerTick on the Timer
	 * thread.
	 */
	int currentPoint;
	int shownBeatCount;
	public int beatCount, lastPoint, bpm, lastPlaybackPosition;
	int lastBeatCount, lastBeatFrame, framesSinceBeat;
	float lastRegularity;
	public PlaybackListener playbackListener;
	int sampleCount = 0;
	float sampleSum = 0;
	private float invalidValue = 32767;
	/**
	 * Created in the constructor, so posted runnables run on the thread that built the controller.
	 */
	Handler uiHandler;
	Vibrator vibrator;
	/**
	 * First playback frame that HeartRateHandler has not yet scanned for beat markers.
	 */
	public int nextVibrateIndex;
	Dialog dialog;
	ImageButton emailButton, facebookButton, twitterButton, messageButton, kakaoButton, closeButton, wechatButton, whatsappButton, lineButton;
	private AnalysisListener measureListener;

	/**
	 * One listener serves all share buttons and tells them apart by reference.
	 */
	View.OnClickListener buttonClickListener = new ShareClickListener(this);

	public MeasureController(MeasureFragment parent)
	{
		mainScreen = parent;
		initListeners();
		// Resets the shared sample count before a new measurement can start.
		SoundEngine.recordedSamples = 0;
		uiHandler = new Handler();
		vibrator = (Vibrator)MainView.mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Only profile types 0 and 1 are graded. For example, 75 gives 0xFFCC9999, 50 gives
	 * 0xFFCC0000, and 85 or 0.3 give DEFAULT_COLOR, as does any value for other types.
	 */
	public static int colorForValue(float val)
	{
		if ((BabyProfile.current.type == 0) || (BabyProfile.current.type == 1))
		{
			if ((69.5f <= val) && (val <= 79.5f))
				return 0xFFCC9999;
			if ((val >= 0.5f) && (val < 69.5f))
				return 0xFFCC0000;
		}
		return DEFAULT_COLOR;
	}

	/**
	 * Mirrors colorForValue: 1 for the 69.5 to 79.5 band, 2 for 0.5 up to 69.5, otherwise 0.
	 */
	public static int stateForValue(float val)
	{
		if ((BabyProfile.current.type == 0) || (BabyProfile.current.type == 1))
		{
			if ((69.5f <= val) && (val <= 79.5f))
				return 1;
			if ((val >= 0.5f) && (val < 69.5f))
				return 2;
		}
		return 0;
	}

	/**
	 * Zero is treated as no reading. With thresholds t, the outer range is (t[0], t[3]] and the
	 * inner range is (t[1], t[2]]. For example, with t = {60, 70, 90, 100}, 105 is 0xFFCC0000, 65
	 * is 0xFFCC9999 and 80 is DEFAULT_COLOR.
	 */
	public static int colorForIndex(int value)
	{
		if (value == 0)
			return DEFAULT_COLOR;
		int[] threshold = getThresholds(false);
		if (threshold != null)
		{
			if ((value > threshold[3]) || (value <= threshold[0]))	// outside the outer range
				return 0xFFCC0000;
			if ((value > threshold[2]) || (value <= threshold[1]))	// outside the inner range
				return 0xFFCC9999;
		}
		else
		{
			// Without a table, only type 2 is graded with fixed limits: 80 or less, or 150 or
			// more, gives 0xFFCC0000; 81 to 119 gives 0xFFCC9999; 120 to 149 keeps the default.
			if (BabyProfile.current.type != 2)
				return DEFAULT_COLOR;
			if ((value <= 80) || (value >= 150))
				return 0xFFCC0000;
			if (value < 120)
				return 0xFFCC9999;
		}
		return DEFAULT_COLOR;
	}

	/**
	 * Returns null for types other than 0 and 1, or for an age below the first threshold. Type 0
	 * reads the LOUD tables and type 1 the SOFT ones. loudIndex picks the full table over the
	 * SHORT one. Each table needs a row for every threshold.
	 */
	public static int[] getThresholds(boolean loudIndex)
	{
		if ((BabyProfile.current.type == 0) || (BabyProfile.current.type == 1))
		{
			int babyAge = BabyProfile.current.ageYears;
			if (babyAge >= AppSettings.LEVEL_THRESHOLDS[0])
			{
				int lastIndex = AppSettings.LEVEL_THRESHOLDS.length;
				int i;
				// find the last threshold not above the age
				for (i = 1; i < lastIndex && babyAge >= AppSettings.LEVEL_THRESHOLDS[i]; ++i)
				{
				}
				// The loop stops at the first threshold above the age, so stepping back selects
				// the last one not above it. For example, with thresholds {0, 3, 7}, age 5 stops
				// at 2 and selects row 1, and age 10 runs to 3 and selects row 2.
				--i;
				return (BabyProfile.current.type == 0) ? ((loudIndex) ? AppSettings.LEVEL_TABLE_LOUD[i] : AppSettings.LEVEL_TABLE_LOUD_SHORT[i]) : ((loudIndex) ? AppSettings.LEVEL_TABLE_SOFT[i] : AppSettings.LEVEL_TABLE_SOFT_SHORT[i]);
			}
		}
		return null;
	}

	/**
	 * Same bands as colorForIndex, as 2 for outside the outer range, 1 for outside the inner
	 * range, else 0. Unlike colorForIndex, it has no fixed-limit fallback when no thresholds
	 * apply, so it returns 0 there.
	 */
	public static int stateForIndex(int value)
	{
		int colour = 0;
		if (value == 0)
			return colour;
		int[] threshold = getThresholds(false);
		if (threshold != null)
		{
			if ((value > threshold[3]) || (value <= threshold[0]))	// outside the outer range
				return 2;
			if ((value > threshold[2]) || (value <= threshold[1]))	// outside the inner range
				return 1;
		}
		return colour;
	}

	/**
	 * Returns null when the panel has no bitmap for the tab. The source rectangle starts 10 pixels
	 * down and is about twice the target size, so drawing scales it to roughly half. White fills
	 * any part of the target that it does not cover.
	 */
	final Bitmap captureBitmap(int tabIndex) // capture recorded wave tab bitmap at half size
	{
		Bitmap captureBitmap = ResultAnalysisPanel.getTabBitmap(tabIndex);
		if (captureBitmap == null)
			return null;
		int imageWidth = UiConstants.screenWidth / 2;
		// For example, scaleY 1.0 gives 775 - 120 = 655 rows.
		int imageHeight = (755 + 20) - (int)(120 * UiConstants.scaleY);
		Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Rect src = new Rect(0, 10, imageWidth * 2, imageHeight * 2);
		Rect dest = new Rect(0, 0, imageWidth, imageHeight);
		canvas.drawBitmap(captureBitmap, src, dest, null);
        return bitmap;		
	}

	final Bitmap captureScreen() // capture screen without action-bar
	{
		View rootView = mainScreen.rootView;
		// Null when the view has no drawing cache, and then nothing is captured.
		Bitmap captureBitmap = rootView.getDrawingCache();
		if (captureBitmap == null)
		    return null;
		int imageWidth = UiConstants.screenWidth / 2;
		RelativeLayout memoLayout = (RelativeLayout)rootView.findViewById(R.id.rl_history_my_memo);
		int memoTop = memoLayout.getTop();
		int checkOffset = (int) (146 * UiConstants.scaleY);
		memoTop -= checkOffset;
		// Keeps the area above the memo layout minus a top band of 146 * scaleY. For example, with
		// memo top 1000 and scaleY 1, it keeps 854 / 2 = 427 rows, taken from source rows 146 to
		// 1000.
		int imageHeight = memoTop / 2;
		// Thirty extra rows stay white below the drawn area.
		Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight + 30, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		memoTop = (int) (146 * UiConstants.scaleY);
		Rect src = new Rect(0, memoTop, imageWidth * 2, memoTop + imageHeight * 2);
		Rect dest = new Rect(0, 0, imageWidth, imageHeight);
		canvas.drawBitmap(captureBitmap, src, dest, null);
        return bitmap;		
	}

	private void initListeners()
	{
		measureListener = new MeasureListener(this);
		playbackListener = new HeartRateHandler(this);
	}

	/**
	 * Runs on the Timer thread. Cancels the timer once recording has ended, and posts a refresh
	 * only when the point or the beat count has moved since the snapshot.
	 */
	final void onTimerTick()
	{
		if (!SoundEngine.recording)
		{
			// The tick that cancels still runs the check below, so one last refresh can still be
			// posted after recording ends.
			uiTimer.cancel();
			uiTimer = null;
			Log.d("SongKei", "__Cancel UITimer");
		}
		if ((currentPoint != lastPoint) || (beatCount != shownBeatCount))
			uiHandler.post(new UiUpdater(this));
	}

	public boolean startRecording()
	{
		Log.d("SongKei", "start record");
        // Counters are reset before SoundEngine starts, so the first analysis callbacks compare
        // against fresh values. Both points start at -1, so no refresh is posted until a real
        // point arrives.
        shownBeatCount = beatCount = 0;
        lastBeatCount = 0;
        lastRegularity = 0;
        currentPoint = -1;
        lastPoint = -1;
        framesSinceBeat = 0;
        lastBeatFrame = 0;
        SoundEngine.startRecording(measureListener);
        // Cancels any earlier timer, so only one tick task runs at a time.
        if (uiTimer != null)
        	uiTimer.cancel();
        uiTimer = new Timer();
        uiTimerTask = new MeasureTimerTask(this);
        // The first tick comes after 1 s when the recording is being discarded and after 5 s
        // otherwise; ticks then follow every 100 ms.
        int delay = SoundEngine.discardRecord ? 1000 : 5000;
        uiTimer.schedule(uiTimerTask, delay, 100);
        return true;
	}

	public void showShareDialog()
	{
		RelativeLayout dialogLayout = new RelativeLayout(MainView.mainActivity);
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogLayout.setLayoutParams(frameLayoutParams);
	   	dialog = new Dialog(MainView.mainActivity);
	   	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	   	dialog.setOwnerActivity(MainView.mainActivity);
	   	dialog.setContentView(dialogLayout);
	   	// The dialog is shown first and its layout then filled with the buttons.
	   	dialog.show();

	   	// The close button uses its own DismissClickListener.
	   	closeButton = new ImageButton(MainView.mainActivity); // close button
		dialogLayout.addView(closeButton);
		closeButton.setBackgroundResource(R.drawable.btn_pop_guide_close);
		ImageUtils.setButtonImage(closeButton, R.drawable.btn_pop_guide_close_pressed);
		ImageUtils.setViewLayout(closeButton, 440, 0, 0, 0, -60, 65);
		closeButton.setOnClickListener(new DismissClickListener(this));

		// The eight share buttons differ only in image and in the second and third setViewLayout
		// arguments: 0 or 220, and 60, 290, 520 or 750.
		emailButton = new ImageButton(MainView.mainActivity); // email button
		dialogLayout.addView(emailButton);
		emailButton.setBackgroundResource(R.drawable.btn_pop_sns_email);
		ImageUtils.setButtonImage(emailButton, R.drawable.btn_pop_sns_email_pressed);
		ImageUtils.setViewLayout(emailButton, 0, 60, 0, 0, -185, 201);
		emailButton.setOnClickListener(buttonClickListener);

		messageButton = new ImageButton(MainView.mainActivity); // message button
		dialogLayout.addView(messageButton);
		messageButton.setBackgroundResource(R.drawable.btn_pop_sns_message);
		ImageUtils.setButtonImage(messageButton, R.drawable.btn_pop_sns_message_pressed);
		ImageUtils.setViewLayout(messageButton, 220, 60, 0, 0, -185, 201);
		messageButton.setOnClickListener(buttonClickListener);

		kakaoButton = new ImageButton(MainView.mainActivity); // kakao button
		dialogLayout.addView(kakaoButton);
		kakaoButton.setBackgroundResource(R.drawable.btn_pop_sns_kakao);
		ImageUtils.setButtonImage(kakaoButton, R.drawable.btn_pop_sns_kakao_pressed);
		ImageUtils.setViewLayout(kakaoButton, 0, 290, 0, 0, -185, 201);
		kakaoButton.setOnClickListener(buttonClickListener);

		wechatButton = new ImageButton(MainView.mainActivity); // wechat button
		dialogLayout.addView(wechatButton);
		wechatButton.setBackgroundResource(R.drawable.btn_pop_sns_wechat);
		ImageUtils.setButtonImage(wechatButton, R.drawable.btn_pop_sns_wechat_pressed);
		ImageUtils.setViewLayout(wechatButton, 220, 290, 0, 0, -185, 201);
		wechatButton.setOnClickListener(buttonClickListener);

		facebookButton = new ImageButton(MainView.mainActivity); // facebook button
		dialogLayout.addView(facebookButton);
		facebookButton.setBackgroundResource(R.drawable.btn_pop_sns_facebook);
		ImageUtils.setButtonImage(facebookButton, R.drawable.btn_pop_sns_facebook_pressed);
		ImageUtils.setViewLayout(facebookButton, 0, 520, 0, 0, -185, 201);
		facebookButton.setOnClickListener(buttonClickListener);

		twitterButton = new ImageButton(MainView.mainActivity); // twitter button
		dialogLayout.addView(twitterButton);
		twitterButton.setBackgroundResource(R.drawable.btn_pop_sns_twitter);
		ImageUtils.setButtonImage(twitterButton, R.drawable.btn_pop_sns_twitter_pressed);
		ImageUtils.setViewLayout(twitterButton, 220, 520, 0, 0, -185, 201);
		twitterButton.setOnClickListener(buttonClickListener);

		whatsappButton = new ImageButton(MainView.mainActivity); // whatsapp button
		dialogLayout.addView(whatsappButton);
		whatsappButton.setBackgroundResource(R.drawable.btn_pop_sns_whatsapp);
		ImageUtils.setButtonImage(whatsappButton, R.drawable.btn_pop_sns_whatsapp_pressed);
		ImageUtils.setViewLayout(whatsappButton, 0, 750, 0, 0, -185, 201);
		whatsappButton.setOnClickListener(buttonClickListener);

		lineButton = new ImageButton(MainView.mainActivity); // line button
		dialogLayout.addView(lineButton);
		lineButton.setBackgroundResource(R.drawable.btn_pop_sns_line);
		ImageUtils.setButtonImage(lineButton, R.drawable.btn_pop_sns_line_pressed);
		ImageUtils.setViewLayout(lineButton, 220, 750, 0, 0, -185, 201);
		lineButton.setOnClickListener(buttonClickListener);
	}
}
