package com.fenvebex.skeepermozart.customui;

import com.fenvebex.skeepermozart.UiConstants;

/**
 * Reveals the tab-2 graphs one column at a time. For records[savedIndex], strips from bpmBitmap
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
        // The targets are computed only at the start of a column, while A is still at graphHeight.
        if (ResultAnalysisPanel.scrollStartA == ResultAnalysisPanel.graphHeight) {
            ResultAnalysisPanel.sliderMin = ResultAnalysisPanel.bpmToY(ResultAnalysisPanel.records[ResultAnalysisPanel.savedIndex].bpm);
            ResultAnalysisPanel.sliderMax = ResultAnalysisPanel.regularityToY(ResultAnalysisPanel.records[ResultAnalysisPanel.savedIndex].regularity);
        }
        if (ResultAnalysisPanel.scrollStartA >= 0.0f) {
            ResultAnalysisPanel.scrollStartA -= speedA;
            // Clamped to 0 so that the last strip starts at the top of the source bitmap.
            if (ResultAnalysisPanel.scrollStartA < 0.0f) {
                ResultAnalysisPanel.scrollStartA = 0.0f;
            }
            // dirtyRect is the strip in graph-bitmap coordinates; tempRect is the same strip
            // shifted by bitmapLeft and the graph top on the tab canvas.
            ResultAnalysisPanel.dirtyRect.set((int) ResultAnalysisPanel.scrollOffset, (int) ResultAnalysisPanel.scrollStartA, (int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.selectorWidth), (int) (ResultAnalysisPanel.scrollStartA + speedA));
            ResultAnalysisPanel.tempRect.set((int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.bitmapLeft), (int) (ResultAnalysisPanel.scrollStartA + ResultAnalysisPanel.bpmGraphTop), (int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.bitmapLeft + ResultAnalysisPanel.selectorWidth), (int) (ResultAnalysisPanel.scrollStartA + ResultAnalysisPanel.bpmGraphTop + speedA));
            ResultAnalysisPanel.tabCanvases[2].drawBitmap(ResultAnalysisPanel.bpmBitmap, ResultAnalysisPanel.dirtyRect, ResultAnalysisPanel.tempRect, null);
            // -1 marks this graph's column as finished; the animation advances only once both
            // graphs are -1.
            if (ResultAnalysisPanel.scrollStartA <= ResultAnalysisPanel.sliderMin) {
                ResultAnalysisPanel.scrollStartA = -1.0f;
            }
        }
        if (ResultAnalysisPanel.scrollStartB >= 0.0f) {
            ResultAnalysisPanel.scrollStartB -= speedB;
            if (ResultAnalysisPanel.scrollStartB < 0.0f) {
                ResultAnalysisPanel.scrollStartB = 0.0f;
            }
            ResultAnalysisPanel.dirtyRect.set((int) ResultAnalysisPanel.scrollOffset, (int) ResultAnalysisPanel.scrollStartB, (int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.selectorWidth), (int) (ResultAnalysisPanel.scrollStartB + speedB));
            ResultAnalysisPanel.tempRect.set((int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.bitmapLeft), (int) (ResultAnalysisPanel.scrollStartB + ResultAnalysisPanel.regularGraphTop), (int) (ResultAnalysisPanel.scrollOffset + ResultAnalysisPanel.bitmapLeft + ResultAnalysisPanel.selectorWidth), (int) (ResultAnalysisPanel.scrollStartB + ResultAnalysisPanel.regularGraphTop + speedB));
            ResultAnalysisPanel.tabCanvases[2].drawBitmap(ResultAnalysisPanel.regularBitmap, ResultAnalysisPanel.dirtyRect, ResultAnalysisPanel.tempRect, null);
            if (ResultAnalysisPanel.scrollStartB <= ResultAnalysisPanel.sliderMax) {
                ResultAnalysisPanel.scrollStartB = -1.0f;
            }
        }
        // Columns advance from right to left. The animation ends at the left edge or after the
        // last record, then draws the header and overlay and switches to scroll mode.
        if (ResultAnalysisPanel.scrollStartA == -1.0f && ResultAnalysisPanel.scrollStartB == -1.0f) {
            ResultAnalysisPanel.scrollOffset -= ResultAnalysisPanel.columnWidth;
            ResultAnalysisPanel.savedIndex++;
            if (ResultAnalysisPanel.scrollOffset <= 0.0f || ResultAnalysisPanel.savedIndex == ResultAnalysisPanel.records.length) {
                ResultAnalysisPanel.scrollMode = true;
                float olx = ResultAnalysisPanel.viewWidth - ResultAnalysisPanel.overlayWidthStatic;
                ResultAnalysisPanel.tabCanvases[2].drawBitmap(ResultAnalysisPanel.headerBitmap, ResultAnalysisPanel.bitmapLeft, ResultAnalysisPanel.regularGraphTop - ResultAnalysisPanel.headerHeight, null);
                ResultAnalysisPanel.tabCanvases[2].drawBitmap(ResultAnalysisPanel.overlayBitmap, olx, 0.0f, null);
                ResultAnalysisPanel.graphViews[2].invalidate();
                ResultAnalysisPanel.scrollOffset = 0.0f;
                return;
            }
            // Resetting both to graphHeight makes the next run compute the new column's targets.
            ResultAnalysisPanel.scrollStartA = ResultAnalysisPanel.graphHeight;
            ResultAnalysisPanel.scrollStartB = ResultAnalysisPanel.graphHeight;
        }
        if (!ResultAnalysisPanel.needsRefresh) {
            ResultAnalysisPanel.graphViews[2].invalidate();
        }
        // The next step is posted as settleTask only while tab 2 is selected.
        if (ResultAnalysisPanel.selectedTab == 2) {
            ResultAnalysisPanel.mainHandler.postDelayed(ResultAnalysisPanel.settleTask, 1);
        }
    }
}
