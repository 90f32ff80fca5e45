/*
 * Handles touches on the result panel. Horizontal swipes change tabs. On tab 2, drags inside the
 * scroll area scroll the graph, and a release there can start a fling through scrollTask.
 * lastTouchX is shared by the down, move and up cases.
 */
package com.fenvebex.skeepermozart.customui;

import android.view.MotionEvent;
import android.view.View;

class TouchHandler implements View.OnTouchListener {
    TouchHandler() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The action is masked to its type.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // lastTouchX holds the last x position. A down on tab 2 stops any fling that is
                // still running.
                ResultAnalysisPanel.lastTouchX = event.getX();
                if (ResultAnalysisPanel.selectedTab == 2) {
                    ResultAnalysisPanel.scrollHandler.removeCallbacks(ResultAnalysisPanel.scrollTask);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (ResultAnalysisPanel.selectedTab == 2 && ResultAnalysisPanel.isInScrollArea(event.getY())) {
                    // The fling amount is the sum of the three scrollHistory values, which are
                    // then cleared. A release inside the area on tab 2 is always consumed.
                    ResultAnalysisPanel.scrollPosY = (ResultAnalysisPanel.scrollHistory[0] + ResultAnalysisPanel.scrollHistory[1]) + ResultAnalysisPanel.scrollHistory[2];
                    ResultAnalysisPanel.scrollHistory[0] = 0.0f;
                    ResultAnalysisPanel.scrollHistory[1] = 0.0f;
                    ResultAnalysisPanel.scrollHistory[2] = 0.0f;
                    // Only a sum beyond ±40 starts a fling: it is scaled by 0.4, and pendingScroll
                    // starts at a fifth of that. A sum of 100 gives scrollPosY 40 and
                    // pendingScroll 8.
                    if (ResultAnalysisPanel.scrollPosY < -40.0f || ResultAnalysisPanel.scrollPosY > 40.0f) {
                        ResultAnalysisPanel.scrollPosY *= 0.4f;
                        ResultAnalysisPanel.pendingScroll = ResultAnalysisPanel.scrollPosY * 0.2f;
                        ResultAnalysisPanel.scrollHandler.postDelayed(ResultAnalysisPanel.scrollTask, 1);
                    }
                    return true;
                }
                // Elsewhere, a release more than 10 pixels right of lastTouchX selects the
                // previous tab, and more than 10 pixels left selects the next, within tabs 0 to 2.
                // Nothing changes while needsRefresh is set.
                float deltaX = event.getX() - ResultAnalysisPanel.lastTouchX;
                if (deltaX != 0.0f && !ResultAnalysisPanel.needsRefresh) {
                    if (deltaX > 10.0f && ResultAnalysisPanel.selectedTab > 0) {
                        ResultAnalysisPanel.selectTab(ResultAnalysisPanel.selectedTab - 1);
                        return true;
                    }
                    if (deltaX < -10.0f && ResultAnalysisPanel.selectedTab < 2) {
                        ResultAnalysisPanel.selectTab(ResultAnalysisPanel.selectedTab + 1);
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Moves scroll only on tab 2, with records loaded and matchIndex non-negative.
                // Each move passes the x change since the last event to onScroll and then stores
                // the new x.
                if (ResultAnalysisPanel.selectedTab == 2 && ResultAnalysisPanel.matchIndex >= 0 && ResultAnalysisPanel.records != null && ResultAnalysisPanel.isInScrollArea(event.getY())) {
                    ResultAnalysisPanel.onScroll(event.getX() - ResultAnalysisPanel.lastTouchX);
                    ResultAnalysisPanel.lastTouchX = event.getX();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
