/*
 * Handles the positive button of the date-picker dialog. It copies the calendar's chosen date into
 * the fragment's selectedTime, then refreshes the label, the filter and the list, in that order
 * because updateDateFilter reads the label text.
 */
package com.fenvebex.skeepermozart.ui;

import android.content.DialogInterface;
import android.widget.CalendarView;

class CalendarDialogListener implements DialogInterface.OnClickListener {
	final HistoryClickListener outer;
	private final CalendarView calendarView;
	
	CalendarDialogListener(HistoryClickListener outer, CalendarView calendarView) {
		super();
		this.outer = outer;
		this.calendarView = calendarView;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		outer.fragment.selectedTime = calendarView.getDate();
		outer.fragment.updateDateLabel();
		outer.fragment.updateDateFilter();
		outer.fragment.reloadList(null);
	}
}
