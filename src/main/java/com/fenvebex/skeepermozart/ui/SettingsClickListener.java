/*
 * Handles the settings page's button clicks. The two delete buttons clear the stored login for one
 * service, disable that button, clear the matching flag on the fragment and show a toast. Backup
 * runs immediately, while restore first asks for confirmation through a dialog whose OK button
 * hands off to RestoreConfirmListener.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.database.SkeeperDatabase;
import com.fenvebex.skeepermozart.g.AppPreferences;
import com.fenvebex.skeepermozart.monitor.FacebookShare;

class SettingsClickListener implements View.OnClickListener {
	final SettingsFragment fragment;

	SettingsClickListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_delete_twitter:
		// Both delete buttons share this case; the id is tested again to pick the service.
		case R.id.btn_delete_facebook:
			if (v.getId() == R.id.btn_delete_twitter) {
				// twitter clear
				AppPreferences.getInstance((Context) fragment.host).clearTwitter();
				this.fragment.deleteTwitterButton.setEnabled(false);
				this.fragment.hasTwitterLogin = false;
			} else {
				// facebook clear
				AppPreferences.getInstance((Context) fragment.host).clearFacebookNameAndSave(true);
				this.fragment.deleteFacebookButton.setEnabled(false);
				FacebookShare.closeSession();
				this.fragment.hasFacebookLogin = false;
			}

			// Hides the delete row once neither service is still logged in.
			if (!this.fragment.hasTwitterLogin && !this.fragment.hasFacebookLogin) {
				fragment.rootView.findViewById(R.id.rl_setting_del_login).setVisibility(View.GONE);
			}
			Resources resources = this.fragment.getResources();
			Context context = fragment.getActivity();
			Toast.makeText(context, resources.getString(R.string.twfb_logininfo_deleted), Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.btn_backup_database:
			SkeeperDatabase.backupDatabase();
			// Returning here, like the restore case, skips the login check at the end.
			return;
		case R.id.btn_restore_database: {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder((Context) fragment.host,
					AlertDialog.THEME_HOLO_LIGHT);
			alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
			alertBuilder.setTitle(R.string.app_name);
			alertBuilder.setMessage(fragment.getString(R.string.dialog_message_restore_database,
					fragment.getString(R.string.app_name)));
			alertBuilder.setPositiveButton(android.R.string.ok, new RestoreConfirmListener(this));
			// A null listener means Cancel only closes the dialog.
			alertBuilder.setNegativeButton(android.R.string.cancel, null);

			AlertDialog alertDialog = alertBuilder.create();
			alertDialog.show();
			return;
		}
		}
		// Reached after the delete cases and for ids the switch does not match.
		if (!fragment.hasFacebookLogin && !fragment.hasTwitterLogin) {
			fragment.rootView.findViewById(R.id.rl_setting_del_login).setVisibility(View.GONE);
		}
	}
}
