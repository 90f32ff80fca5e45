/*
 * Clears the memo field and sets memoEdited when the field gains focus while it still holds the
 * placeholder text.
 */
package com.fenvebex.skeepermozart.ui;

import android.view.View;

import com.fenvebex.skeepermozart.R;

class MemoFocusListener implements View.OnFocusChangeListener {

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus
				&& MeasureResultUi.memoEditText.getText().toString()
						.equals(MeasureResultUi.activity.getString(R.string.measure_result_input_text))) {
			MeasureResultUi.memoEditText.setText("");
			MeasureResultUi.memoEdited = true;
		}
	}

}
