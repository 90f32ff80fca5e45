/*
 * Handles long presses on the history screen. A long press on a condition button asks the fragment
 * to select every condition but that one. A long press on the selected tab highlights it white and
 * turns on hourly mode if it is not already on. It then reloads with an empty filter, so the
 * loaded records are regrouped by hour without a new query.
 */
package com.fenvebex.skeepermozart.ui;

import android.graphics.Color;
import android.view.View;

import com.fenvebex.skeepermozart.UiConstants;

class HistoryLongClickListener implements View.OnLongClickListener {
	final HistoryFragment fragment;
	
	HistoryLongClickListener(HistoryFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public boolean onLongClick(View view) {
		int id = view.getId();
		
		for (int i = 0; i < UiConstants.historyConditionButtonIds.length; i++) {
			if (id == UiConstants.historyConditionButtonIds[i]) {
				// A negative id, -1 - index, tells onConditionToggled this came from a long press.
				fragment.onConditionToggled(-1 - i);
				return true;
			}
		}
		// With no tab selected there is nothing to match, and the press is still consumed.
		if (fragment.selectedTab < 0)
			return true;
		
		if (id == UiConstants.historySelectIds[fragment.selectedTab]) {
			fragment.tabButtons[fragment.selectedTab].setBackgroundColor(Color.WHITE);
			if (fragment.hourlyMode == false) {
				fragment.hourlyMode = true;
				fragment.reloadList("");
			}
			return true;
		}
		return false;
	}
}
