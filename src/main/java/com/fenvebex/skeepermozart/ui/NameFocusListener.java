/*
 * Clears the name field's placeholder text when the field gains focus, so the user types into an
 * empty field.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.Context;
import android.view.View;

import com.fenvebex.skeepermozart.R;

class NameFocusListener implements View.OnFocusChangeListener {
	
	final ProfileEditFragment owner;
	
	NameFocusListener(ProfileEditFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Only the exact placeholder text is cleared; a name that was typed or loaded stays.
		if (hasFocus && owner.nameInput.getText().toString().equals(((Context) owner.host).getString(R.string.profile_am_name))) {
			owner.nameInput.setText("");
		}		
	}  
}
