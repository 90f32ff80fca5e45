package com.fenvebex.skeepermozart.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.config.AppConfig;
import com.fenvebex.skeepermozart.model.Profile;
import com.fenvebex.skeepermozart.util.ImageUtils;
import com.fenvebex.skeepermozart.util.MeasureState;

/**
 * Countdown before a measurement. When it finishes, it posts a state change, shows a failure
 * dialog or completes the measure.
 */
class ResponseTimer extends CountDownTimer
{
	final MeasureFragment fragment;

	ResponseTimer(MeasureFragment fragment, long millisInFuture, long countDownInterval)
	{
		super(millisInFuture, countDownInterval);
		
		this.fragment = fragment;
	}
	
	@Override
	public void onFinish()
	{
		fragment.countdownLayout.setVisibility(View.GONE);
		ImageUtils.clearImage(fragment.countdownIcon);
		fragment.countdownTimer = null;
		
		// responseAck stays true for other measure types and when no profiles exist.
		boolean responseAck = true;
		if (MeasureState.measureType == 0)
		{
			if (Profile.hasProfiles())
				responseAck = MeasureState.checkResponse();
		}
		else
			MeasureState.level = 30.0F;

		// Connected without an ack posts a state change. Otherwise type 0 fails when connected
		// with noResponse, or when disconnected without an ack.
		if ((AppConfig.getInstance().connected) && 
			(!responseAck))
		{
			fragment.postStateChange(true);
		}
		else if ((MeasureState.measureType == 0) && 
				 ((AppConfig.getInstance().connected) && (MeasureState.noResponse) || (!AppConfig.getInstance().connected) && (!responseAck)))
		{
			fragment.stopRecording();
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper((Context)fragment.host, R.style.HoloDialogNA));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.app_name);
			builder.setMessage("No response from Mozart.\nPlease try again");
			builder.setPositiveButton(android.R.string.ok, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else
		{
			MeasureState.completeMeasure();
		}
	}

	@Override
	public void onTick(long millisUntilFinished)	
	{
		// Integer division runs before Math.round, so 2600 ms gives 2 and shows
		// guideIconsFirst[1].
		int timerTick = Math.round(millisUntilFinished / 1000L);
        fragment.countdownIcon.setImageResource(GuideResources.guideIconsFirst[(timerTick - 1)]);
	}
}
