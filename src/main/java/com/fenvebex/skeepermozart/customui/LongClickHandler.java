/*
 * Handles a long press on a condition button by passing the negated button position to
 * onConditionClick. Position 0 is sent as the negated array length, so it stays distinct from 0.
 * Returns true only for these ids.
 */
package com.fenvebex.skeepermozart.customui;

import android.view.View;

import com.fenvebex.skeepermozart.UiConstants;

class LongClickHandler implements View.OnLongClickListener {
    LongClickHandler() {
    }

    @Override
    public boolean onLongClick(View v) {
        boolean found = false;
        int vid = v.getId();
        for (int a = 0; a < UiConstants.reservationConditionButtonIds.length; a++) {
            if (vid == UiConstants.reservationConditionButtonIds[a]) {
                ResultAnalysisPanel.onConditionClick(-(a == 0 ? UiConstants.reservationConditionButtonIds.length : a));
                found = true;
                break;
            }
        }
        return found;
    }
}
