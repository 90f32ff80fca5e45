/*
 * Writes the date chosen in the birthday dialog into the edit page's birthday text.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class BirthdaySetListener implements DatePickerDialog.OnDateSetListener {
	
	final ProfileEditFragment owner;
	
	BirthdaySetListener(ProfileEditFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {				
		// DatePicker months count from 0, hence the +1, and nothing is zero-padded, so 7 March
		// 2015 becomes 2015-3-7.
		owner.birthdayText.setText(year + "-" + (month + 1) + "-" + day);			
	}		
}
