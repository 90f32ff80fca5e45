/*
 * Handles clicks on the profile screen's add/modify button, its two shortcut buttons and a row's
 * delete control. The fragment's clickLocked flag makes sure only one click is handled at a time.
 * The shortcuts and the delete dialog release the lock at once, while the add/modify path keeps it
 * until sendAddCommand runs after the animation.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.fenvebex.skeepermozart.R;

// 특정 UI를 클릭했을 때의 행위를 정의한다.
class ProfileListClickListener implements View.OnClickListener {
	final ProfileFragment profileFragment;

	ProfileListClickListener(ProfileFragment profileFragment) {
		this.profileFragment = profileFragment;
	}

	@Override
	public void onClick(final View view) {

		if (profileFragment.clickLocked) {
			return;
		}

		profileFragment.clickLocked = true;

		switch (view.getId()) {
			case R.id.btn_profile_add_modify :
				profileFragment.addButtonText.setVisibility(View.GONE);
				profileFragment.historyButton.setVisibility(View.GONE);
				profileFragment.measureButton.setVisibility(View.GONE);
				// The rotation is started and then given one repeat. One second later the handler
				// runs animationRunnable, which calls sendAddCommand.
				profileFragment.rotateAnimation.setFillAfter(true);
				profileFragment.rotateAnimation.setRepeatMode(Animation.RESTART);
				profileFragment.addModifyButton.startAnimation(profileFragment.rotateAnimation);
				profileFragment.rotateAnimation.setRepeatCount(1);
				profileFragment.handler.postDelayed(profileFragment.animationRunnable, 1000L);
				break;
			case R.id.ib_profile_measure_direct :
				profileFragment.host.onValuesChanged(-1, 100);
				profileFragment.clickLocked = false;
				break;
			case R.id.ib_profile_history_direct :
				profileFragment.host.onValuesChanged(-1, 101);
				profileFragment.clickLocked = false;
				break;
			case R.id.tv_mode_in_list :
				// The dialog's OK button runs DeleteConfirmListener, which removes the profile at
				// deletePosition; Cancel only closes the dialog. The lock is released once the
				// dialog is shown, not when it is answered.
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder((Context) profileFragment.host, AlertDialog.THEME_HOLO_LIGHT);
				alert_confirm.setIcon(android.R.drawable.ic_dialog_info);
				alert_confirm.setTitle(R.string.app_name);
				alert_confirm.setMessage(profileFragment.getString(R.string.profile_delete, profileFragment.getString(R.string.app_name)));

				alert_confirm.setPositiveButton(android.R.string.ok, new DeleteConfirmListener(this));

				alert_confirm.setNegativeButton(android.R.string.cancel, null);
				AlertDialog alert = alert_confirm.create();
				alert.show();

				profileFragment.clickLocked = false;
				break;
			default :
				break;
		}
	}
};
