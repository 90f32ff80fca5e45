/*
 * Handles clicks on the profile edit page and works directly on the fragment's fields. The picture
 * button starts an image pick that the fragment finishes, and the rotate buttons turn the shown
 * picture. Save checks the inputs, then inserts or updates a profile depending on editMode. Both
 * save and cancel then report code 4 to the host.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.database.ProfileDao;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AppSettings;

class ProfileClickListener implements View.OnClickListener {

	final ProfileEditFragment owner;
	
	ProfileClickListener(ProfileEditFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.btn_profile_picture) {
			Intent pickIntent = new Intent(Intent.ACTION_PICK);
			pickIntent.setType("vnd.android.cursor.dir/image");
			pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			owner.startActivityForResult(pickIntent, owner.requestPick);
			// pictureState 1 keeps onResume from resetting the fields when the picker returns.
			owner.pictureState = owner.statePicking;
		}
		else if (viewId == R.id.btn_profile_am_save || viewId == R.id.btn_profile_am_cancel) { 
			// Stays 0 on cancel, which skips validation and goes straight to reporting to the
			// host.
			int errorId = 0;
			if (viewId == R.id.btn_profile_am_save) {
				String name = owner.nameInput.getText().toString();
				String date = owner.birthdayText.getText().toString();
				String mode = owner.modeText.getText().toString();
				// The length check comes first, so a 13-character name gets the length message
				// even if other fields still hold placeholders.
				if (name.length() > 12) {
					errorId = R.string.profile_check_name_length;
				}
				else if (name.length() == 0 || name.equals(owner.getString(R.string.profile_am_name))	||
						 mode.equals(owner.getString(R.string.profile_am_mode)) || date.equals(owner.getString(R.string.profile_am_date))) {
					// A field that still shows its placeholder string counts as unfilled.
					errorId = R.string.profile_check_input_fileds;
				}
				if (errorId != 0) {					
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(new ContextThemeWrapper((Context) owner.host, R.style.HoloDialogNA));
					dlgBuilder.setIcon(android.R.drawable.ic_dialog_info);						
					dlgBuilder.setMessage(owner.getResources().getString(errorId));						
					dlgBuilder.setPositiveButton(android.R.string.ok, new InputErrorDismissListener(this));
					AlertDialog dialog = dlgBuilder.create();											
					dialog.show();
					// Returning keeps the page open so the user can correct the input.
					return;
				}

				// State 2 means the button shows a picked or rotated picture, so that picture is
				// the one saved.
				if (owner.pictureState == 2) {
					BitmapDrawable drawable = (BitmapDrawable) owner.pictureButton.getBackground();
					if (drawable != null) {
						owner.pictureBitmap = drawable.getBitmap();
					}
					else {
						owner.pictureBitmap = null;
					}
				}
				else {
					// In edit mode an untouched picture keeps the bitmap that onResume loaded from
					// BabyProfile.photo.
					if (owner.editMode == 0) {
						owner.pictureBitmap = null;
					}
				}

				int modIndex = AppSettings.modeIndexFromName(mode);
				if (owner.editMode == 0) {						
					long insertIndex = ProfileDao.insertProfile(owner.pictureBitmap, name, date, modIndex);
					BabyProfile profile = new BabyProfile(insertIndex, name, date, modIndex, 1.0f, 0);
					BabyProfile.addProfile(profile);
					// The first profile added also becomes the current one.
					if (BabyProfile.profiles.size() == 1) {
						BabyProfile.setCurrent(profile, owner.pictureBitmap);
					}
				}
				else {
					// Editing changes the current profile in memory, then ProfileDao writes it with
					// the birthday.
					BabyProfile.photo = owner.pictureBitmap;
					BabyProfile.current.name = name;
					BabyProfile.current.type = modIndex;
					ProfileDao.updateCurrentProfile(date);       
				}
			}
			owner.nameInput.setOnFocusChangeListener(null);
			// Save and cancel both end by sending code 4 for this page to the host.
			owner.host.onValuesChanged(owner.pageId, 4);
			return;
		}
		else if (viewId == R.id.ll_profile_am_name) {}
		else if (viewId == R.id.ll_profile_am_birthday) {	
			int year = 1980;
			int month = 0;
			int day = 1;
			String date = owner.birthdayText.getText().toString();				
			// Only edit mode parses the shown date; otherwise the picker opens at 1 January 1980,
			// since month 0 is January.
			if (owner.editMode == 1 && date.length() > 7) {
				year = Integer.parseInt(date.substring(0, 4));
				// Dates are year-month-day without padding. In 2015-3-7 position 6 is '-', which
				// gives month 2 and day 7. In 2015-12-25 it is not, which gives month 11 and day
				// 25.
				if (date.charAt(6) == '-') {
					month = Integer.parseInt(date.substring(5, 6)) - 1;
					day = Integer.parseInt(date.substring(7, date.length()));	
					Log.d("JoeSample", "Month:" + (month + 1));
				}
				else {
					month = Integer.parseInt(date.substring(5, 7)) - 1;
					day = Integer.parseInt(date.substring(8, date.length()));
					Log.d("JoeSample", "Month2:" + (month + 1));
				}									
			}
			DatePickerDialog dialog = new DatePickerDialog((Context) owner.host, AlertDialog.THEME_HOLO_LIGHT, owner.dateSetListener, year, month, day);
			dialog.show();
		}
		else if (viewId == R.id.ll_profile_am_mode) {	
			if (owner.editMode == 0) {
				// The mode can be chosen only when adding a profile.
				owner.host.onValuesChanged(owner.pageId, 6);        
			}
		} 
		else if (viewId == R.id.ib_profile_r_left || viewId == R.id.ib_profile_r_right) {
			// Marks the picture as changed so that save takes it from the button.
			owner.pictureState = 2;
			int degrees = 90;
			if (viewId == R.id.ib_profile_r_left) {
				degrees = -90;
			}

			BitmapDrawable drawable = (BitmapDrawable) owner.pictureButton.getBackground();
			if (drawable != null) {
				Bitmap bitmap = drawable.getBitmap();
				Matrix matrix = new Matrix();
				// Rotates about the centre of the bitmap; createBitmap sizes the output to fit, so
				// a 300x200 picture becomes 200x300.
				matrix.setRotate(degrees, bitmap.getWidth() / 2.0f, bitmap.getHeight() / 2.0f);						
				try {							
			  		// If memory runs out, the button keeps the unrotated picture.
			  		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);							  		
			  		owner.pictureButton.setBackground(new BitmapDrawable(owner.getResources(), rotated));			  					  	
				}
				catch (OutOfMemoryError ex) {}
			}
		}			
	}	
}
