/*
 * Handles the confirm button of the dialog that ClickListener opens after repeated taps on the
 * recent BPM label. It sets the current profile's level to 0 and its scale to 1.0, shows a short
 * toast, then calls ProfileDao.clearGain.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.fenvebex.skeepermozart.database.ProfileDao;
import com.fenvebex.skeepermozart.model.BabyProfile;

/**
 * Positive button of the auto gain reset dialog.
 */
class ClearGainClickListener implements DialogInterface.OnClickListener {
	final ClickListener owner;

	ClearGainClickListener(ClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		BabyProfile.current.level = 0;
		BabyProfile.current.scale = 1.0f;
		Toast.makeText((Context) owner.owner.host, "Clear agf",
				Toast.LENGTH_SHORT).show();
		ProfileDao.clearGain();
	}

}
