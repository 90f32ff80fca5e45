/*
 * Reports the outcome of a Facebook post as a toast on the shared activity.
 */
package com.fenvebex.skeepermozart.monitor;

import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.fenvebex.skeepermozart.R;

class PostCallback implements Request.Callback {
	PostCallback(FacebookShare owner) {this.owner = owner;}
	final FacebookShare owner;

	@Override
	public void onCompleted(Response response) {
		FacebookRequestError error = response.getError();
		// The SDK's error message is shown briefly; success shows the saved string for longer.
		if (error != null) {
			Toast.makeText(FacebookShare.activity, error.getErrorMessage(),
		               Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(FacebookShare.activity, R.string.toast_saved, Toast.LENGTH_LONG).show();
		}
	}
}
