/*
 * Routes clicks on the history screen, by view id, to the owning HistoryFragment. Condition
 * buttons toggle filters, tab buttons pick the date grouping, the arrows step the date, the date
 * label opens a calendar dialog, and the delete label removes the long-pressed record. Condition
 * ids are checked first, then tab ids, then the fixed resource ids; each match returns or is
 * exclusive, so one click runs one action.
 */
package com.fenvebex.skeepermozart.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CalendarView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.database.ResultDao;
import com.fenvebex.skeepermozart.model.HistoryRecord;

class HistoryClickListener implements View.OnClickListener {
	final HistoryFragment fragment;
	
	HistoryClickListener(HistoryFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View view) {
		int id = view.getId();
		
		for (int i = 0; i < UiConstants.historyConditionButtonIds.length; i++) {
			if (id == UiConstants.historyConditionButtonIds[i]) {
				fragment.onConditionToggled(i);
				return;
			}
		}
		
		for (int i = 0; i < UiConstants.historySelectIds.length; i++) {
			if (id == UiConstants.historySelectIds[i]) {
				// A nonzero gestureState is cleared through resetGraph before the range changes.
				if (fragment.gestureState > 0)
					fragment.resetGraph();
				// Leaving hourly mode only removes the white highlight from the current tab and
				// keeps it selected, so the code below either keeps it or switches to tab i.
				if (fragment.hourlyMode) {
					if (fragment.selectedTab >= 0)
						fragment.tabButtons[fragment.selectedTab].setBackgroundColor(
								Color.TRANSPARENT);
					fragment.hourlyMode = false;
				}
				else {
					// Clicking the already selected tab deselects it; i becomes -1 so the check
					// below (-1 != -1) is false and no tab is selected, which shows all records.
					if (fragment.selectedTab == i) {
						fragment.tabButtons[i].setSelected(false);
						fragment.selectedTab = -1;
						i = -1;
					}
				}
				if (fragment.selectedTab != i) {
					if (fragment.selectedTab >= 0)
						fragment.tabButtons[fragment.selectedTab].setSelected(false);

					fragment.tabButtons[i].setSelected(true);
					fragment.selectedTab = i;
				}
				fragment.updateDateLabel();
				fragment.updateDateFilter();
				fragment.reloadList(null);
				return;
			}
		}
		if (id == R.id.ib_history_seldate_left || id == R.id.ib_history_seldate_right) {
			fragment.changeDate(id == R.id.ib_history_seldate_right);
		}
		else if (id == R.id.tv_history_sel_date) {
			// The calendar starts at the current selection and cannot pass maxTime, the time
			// captured at the last page reset.
			final View dialogView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dlg_calendar, null);
			final CalendarView calendarView = (CalendarView)dialogView.findViewById(R.id.cv_sel_data);
			
			calendarView.setDate(fragment.selectedTime);
			calendarView.setMaxDate(fragment.maxTime);
			new AlertDialog.Builder((Context) fragment.host, AlertDialog.THEME_HOLO_DARK)
		      .setTitle(fragment.getResources().getString(R.string.history_select_date)).setView(dialogView)	
		      .setPositiveButton(fragment.getResources().getString(R.string.btn_text_select), new CalendarDialogListener(this, calendarView))
		      .setNegativeButton(fragment.getResources().getString(R.string.btn_text_cancel), new CancelDialogListener(this))
		    .create().show();
		}
		else if (id == R.id.tv_his_delete) {
			// longPressPos comes from the fragment's long-press handler; bpm and regularity are
			// read before removeRecord so they can still be passed to ResultDao.updateStats
			// afterwards.
			HistoryRecord record = HistoryRecord.records.get(fragment.longPressPos);
			int bpm = record.bpm;
			float regularity = record.regularity;
			
			// Passing null hides the delete label and sets longPressPos back to -1, which is why
			// the record was fetched first.
			fragment.showDeleteButton(null);
			HistoryRecord.removeRecord(record);
			fragment.listView.clearChoices();
			fragment.historyAdapter.notifyDataSetChanged();
			ResultDao.updateStats(bpm, regularity, false);
			fragment.reloadList(null);
		}
	}
}
