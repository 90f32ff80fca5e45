/*
 * Handles the OK button of the delete-confirmation dialog. It removes the profile at the adapter's
 * deletePosition and refreshes the list. If no current profile remains afterwards, it tells the
 * host and clears the fragment's modify mode and selection.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.DialogInterface;

import com.fenvebex.skeepermozart.model.BabyProfile;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final ProfileListClickListener profileClickListener;

	DeleteConfirmListener(ProfileListClickListener profileClickListener) {
		this.profileClickListener = profileClickListener;
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {

		// The profile is fetched first and toggleDelete runs before the removal, because
		// toggleDelete indexes the list at deletePosition and then resets it to -1.
		BabyProfile profile = BabyProfile.profiles.get(profileClickListener.profileFragment.profileAdapter.deletePosition);

		profileClickListener.profileFragment.toggleDelete(null);
		BabyProfile.removeProfile(profile);

		// 리스트 새로고침
		profileClickListener.profileFragment.profileList.clearChoices();
		profileClickListener.profileFragment.profileAdapter.notifyDataSetChanged();

		if (BabyProfile.current == null) {

			profileClickListener.profileFragment.host.onValuesChanged(-1, 1);
			profileClickListener.profileFragment.showOption(12);
			profileClickListener.profileFragment.selectedModeView = null;
			profileClickListener.profileFragment.selectItem(null, -1);
		}
	}
}
