/*
 * On back, moves focus from the memo field to the beat duration view. It saves the memo through
 * ResultDao.updateMemo and copies it into the current record only when no note exists or the note
 * differs.
 */
package com.fenvebex.skeepermozart.ui;

import android.util.Log;

import com.fenvebex.skeepermozart.customui.BackListener;
import com.fenvebex.skeepermozart.database.ResultDao;
import com.fenvebex.skeepermozart.model.HistoryRecord;

class MemoSaveCallback implements BackListener {
	final MeasureFragment owner;

	MemoSaveCallback(MeasureFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onBack() {
		owner.memoEdit.clearFocus();
		owner.beatDurationView.requestFocus();
		String memo = owner.memoEdit.getText().toString();
		if (HistoryRecord.current.note == null
				|| !HistoryRecord.current.note.equals(memo)) {
			Log.d("DevTag", "~memo updated");
			ResultDao.updateMemo(memo);
			HistoryRecord.current.note = memo;
		}
	}
}
