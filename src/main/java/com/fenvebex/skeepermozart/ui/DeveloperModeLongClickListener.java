/*
 * Reveals the settings fragment's database row and three hidden check controls on a long click,
 * then shows a toast; it reads the fragment's fields directly, so they must be set beforehand.
 */
package com.fenvebex.skeepermozart.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvebex.skeepermozart.R;

class DeveloperModeLongClickListener implements View.OnLongClickListener {
	final SettingsFragment fragment;

	DeveloperModeLongClickListener(SettingsFragment settingsFragment) {
		this.fragment = settingsFragment;
	}

	@Override
	public boolean onLongClick(View v) {
		RelativeLayout dblayout = (RelativeLayout) fragment.rootView.findViewById(R.id.rl_setting_database);
		dblayout.setVisibility(View.VISIBLE);
		
		fragment.hbindCheck.setVisibility(View.VISIBLE);
		fragment.fetregCheck.setVisibility(View.VISIBLE);
		fragment.micLineInCheck.setVisibility(View.VISIBLE);
		
		Toast.makeText(fragment.getActivity(),
				"temporary developer's setting on", Toast.LENGTH_SHORT)
				.show();
		// Returning false leaves the long click unconsumed for the view.
		return false;
	}
}
