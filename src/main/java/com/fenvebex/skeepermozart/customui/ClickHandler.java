/*
 * Routes a click by view id. An id in reservationSelectIds selects the tab at its position, and
 * one in reservationConditionButtonIds calls onConditionClick with its position. The first match
 * wins, and other ids are ignored.
 */
package com.fenvebex.skeepermozart.customui;

import android.view.View;

import com.fenvebex.skeepermozart.UiConstants;

class ClickHandler implements View.OnClickListener {
    ClickHandler() {
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        for (int a = 0; a < UiConstants.reservationSelectIds.length; a++) {
            if (vid == UiConstants.reservationSelectIds[a]) {
                ResultAnalysisPanel.selectTab(a);
                return;
            }
        }
        for (int a = 0; a < UiConstants.reservationConditionButtonIds.length; a++) {
            if (vid == UiConstants.reservationConditionButtonIds[a]) {
                ResultAnalysisPanel.onConditionClick(a);
                return;
            }
        }
    }
}
