package com.fenvebex.skeepermozart.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.ImageUtils;
import com.fenvebex.skeepermozart.util.SoundEngine;

/**
 * Countdown before a measurement. When it finishes, it shows the try-again popup, a failure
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
		if (SoundEngine.mode == 0)
		{
			if (BabyProfile.current != null)
				responseAck = SoundEngine.adjustGain();
		}
		else
			SoundEngine.compressionGain = 30.0F;

		// Connected without an ack shows the try-again popup. Otherwise type 0 fails when connected
		// with noResponse, or when disconnected without an ack.
		if ((BluetoothManager.getInstance().isSocketConnected()) && 
			(!responseAck))
		{
			fragment.showTryAgainPopup(true);
		}
		else if ((SoundEngine.mode == 0) && 
				 ((BluetoothManager.getInstance().isSocketConnected()) && (SoundEngine.finished) || (!BluetoothManager.getInstance().isSocketConnected()) && (!responseAck)))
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
			SoundEngine.endCalibration();
		}
	}

	@Override
	public void onTick(long millisUntilFinished)	
	{
		// Integer division runs before Math.round, so 2600 ms gives 2 and shows
		// countdownIcons[1]. A last tick under a second keeps the icon it has.
		int timerTick = Math.round(millisUntilFinished / 1000L);
		if (timerTick > 0)
			fragment.countdownIcon.setImageResource(GuideResources.countdownIcons[(timerTick - 1)]);
	}
}
