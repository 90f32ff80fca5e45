/*
 * One step of an animation that reposts itself to ResultAnalysisPanel.mainHandler, with all of its
 * state kept in static fields of ResultAnalysisPanel. Each run advances the two reveal positions
 * and copies the newly covered strips onto the tab-2 canvas. When both reveals finish, it moves on
 * to the next record. The animation ends in scroll mode with the header and overlay drawn.
 */
package com.fenvebex.skeepermozart.customui;

import com.fenvebex.skeepermozart.UiConstants;

/**
 * Reveals the tab-2 graphs one column at a time. For records[flyIndex], strips from bpmBitmap
 * and regularBitmap are copied upward from graphHeight, 30 and 44 scaled pixels per step, until
 * they reach that record's y. The animation then moves one column to the left.
 */
class FlyAnimTask implements Runnable {
    FlyAnimTask() {
    }

    @Override
    public void run() {
        float speedA = 30.0f * UiConstants.scaleY;
        float speedB = 44.0f * UiConstants.scaleY;
        // A reveal position equal to graphHeight marks the start of a column, so each record's
        // target heights are computed once per column from its bpm and regularity.
        if (ResultAnalysisPanel.bpmRevealY == ResultAnalysisPanel.graphHeight) {
            ResultAnalysisPanel.bpmTargetY = ResultAnalysisPanel.bpmToY(ResultAnalysisPanel.records[ResultAnalysisPanel.flyIndex].bpm);
            ResultAnalysisPanel.regularityTargetY = ResultAnalysisPanel.regularityToY(ResultAnalysisPanel.records[ResultAnalysisPanel.flyIndex].regularity);
        }
        // A negative position, set to -1 below, means this graph's column is done, and it is
        // skipped while the other graph catches up.
        if (ResultAnalysisPanel.bpmRevealY >= 0.0f) {
            ResultAnalysisPanel.bpmRevealY -= speedA;
            // Clamping at 0 keeps the strip inside the source bitmap. Since 0 is at or above any
            // non-negative target, the column then ends.
            if (ResultAnalysisPanel.bpmRevealY < 0.0f) {
                ResultAnalysisPanel.bpmRevealY = 0.0f;
            }
            // The source strip comes from bpmBitmap at x = scrollOffset and is speedA tall,
            // starting at the new position. The destination is the same strip moved right by
            // bitmapLeft and down by bpmGraphTop. With speedA 30, a position of 200 becomes 170,
            // and rows 170 to 200 are copied.
            ResultAnalysisPanel.dirtyRect.set((int) ResultAnalysisPanel.scrollOffset, (int) ResultAnalysisPanel.bpmRevealY, (int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.selectorWidth), (int) (ResultAnalysisPanel.bpmRevealY + speedA));
            ResultAnalysisPanel.tempRect.set((int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.bitmapLeft), (int) (ResultAnalysisPanel.bpmRevealY + ResultAnalysisPanel.bpmGraphTop), (int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.bitmapLeft + ResultAnalysisPanel.selectorWidth), (int) (ResultAnalysisPanel.bpmRevealY + ResultAnalysisPanel.bpmGraphTop + speedA));
            ResultAnalysisPanel.tabCanvases[2].drawBitmap(ResultAnalysisPanel.bpmBitmap, ResultAnalysisPanel.dirtyRect, ResultAnalysisPanel.tempRect, null);
            // Once the strip reaches the target, this graph's column is done, and rows above the
            // target stay uncopied.
            if (ResultAnalysisPanel.bpmRevealY <= ResultAnalysisPanel.bpmTargetY) {
                ResultAnalysisPanel.bpmRevealY = -1.0f;
            }
        }
        // The same steps run for regularBitmap, moving 44 scaled pixels per step and placed at
        // regularGraphTop.
        if (ResultAnalysisPanel.regularityRevealY >= 0.0f) {
            ResultAnalysisPanel.regularityRevealY -= speedB;
            if (ResultAnalysisPanel.regularityRevealY < 0.0f) {
                ResultAnalysisPanel.regularityRevealY = 0.0f;
            }
            ResultAnalysisPanel.dirtyRect.set((int) ResultAnalysisPanel.scrollOffset, (int) ResultAnalysisPanel.regularityRevealY, (int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.selectorWidth), (int) (ResultAnalysisPanel.regularityRevealY + speedB));
            ResultAnalysisPanel.tempRect.set((int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.bitmapLeft), (int) (ResultAnalysisPanel.regularityRevealY + ResultAnalysisPanel.regularGraphTop), (int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.bitmapLeft + ResultAnalysisPanel.selectorWidth), (int) (ResultAnalysisPanel.regularityRevealY + ResultAnalysisPanel.regularGraphTop + speedB));
            ResultAnalysisPanel.tabCanvases[2].drawBitmap(ResultAnalysisPanel.regularBitmap, ResultAnalysisPanel.dirtyRect, ResultAnalysisPanel.tempRect, null);
            if (ResultAnalysisPanel.regularityRevealY <= ResultAnalysisPanel.regularityTargetY) {
                ResultAnalysisPanel.regularityRevealY = -1.0f;
            }
        }
        // When both graphs are done, the column moves one columnWidth to the left and the next
        // record is taken.
        if (ResultAnalysisPanel.bpmRevealY == -1.0f && ResultAnalysisPanel.regularityRevealY == -1.0f) {
            ResultAnalysisPanel.scrollOffset -= ResultAnalysisPanel.columnWidth;
            ResultAnalysisPanel.flyIndex++;
            // The animation ends when the column passes the left edge or the records run out.
            // scrollMode is set, the header and overlay bitmaps are drawn over the graphs,
            // scrollOffset returns to 0 and no further step is posted.
            if (ResultAnalysisPanel.scrollOffset <= 0.0f || ResultAnalysisPanel.flyIndex == ResultAnalysisPanel.records.length) {
                ResultAnalysisPanel.scrollMode = true;
                float olx = ResultAnalysisPanel.viewWidth - ResultAnalysisPanel.overlayWidthStatic;
                ResultAnalysisPanel.tabCanvases[2].drawBitmap(ResultAnalysisPanel.headerBitmap, ResultAnalysisPanel.bitmapLeft, ResultAnalysisPanel.regularGraphTop - ResultAnalysisPanel.headerHeight, null);
                ResultAnalysisPanel.tabCanvases[2].drawBitmap(ResultAnalysisPanel.overlayBitmap, olx, 0.0f, null);
                ResultAnalysisPanel.graphViews[2].invalidate();
                ResultAnalysisPanel.scrollOffset = 0.0f;
                return;
            }
            // Both reveals restart from the bottom for the new column.
            ResultAnalysisPanel.bpmRevealY = ResultAnalysisPanel.graphHeight;
            ResultAnalysisPanel.regularityRevealY = ResultAnalysisPanel.graphHeight;
        }
        // The view is redrawn only while needsRefresh is clear, but the step continues either way.
        if (!ResultAnalysisPanel.needsRefresh) {
            ResultAnalysisPanel.graphViews[2].invalidate();
        }
        // The next step is posted as flyAnimTask only while tab 2 is selected.
        if (ResultAnalysisPanel.selectedTab == 2) {
            ResultAnalysisPanel.mainHandler.postDelayed(ResultAnalysisPanel.flyAnimTask, 1);
        }
    }
}
