/*
 * Base for pages that talk to their activity through host; pageId names the page in host
 * callbacks.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
	public int pageId;
	public ValuesListener host;
	
	public abstract void refreshPage();
	public abstract void showOption(int optionId);
	
	@Override
	public void onAttach(Activity activity) {
		// The activity must implement ValuesListener, or attaching throws ClassCastException.
		host = (ValuesListener) activity;
		super.onAttach(activity);
	}
}
