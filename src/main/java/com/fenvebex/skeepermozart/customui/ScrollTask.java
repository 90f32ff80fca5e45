/*
 * One step of a decaying scroll reposted on scrollHandler. It applies scrollPosY through onScroll,
 * subtracts pendingScroll from it, and shrinks pendingScroll by 30% while its size exceeds 1. It
 * stops when pendingScroll is 0 or when scrollPosY changes sign.
 */
package com.fenvebex.skeepermozart.customui;

class ScrollTask implements Runnable {
    ScrollTask() {
    }

    @Override
    public void run() {
        boolean wasNegative;
        boolean isNegative;
        if (ResultAnalysisPanel.scrollPosY < 0.0f) {
            wasNegative = true;
        } else {
            wasNegative = false;
        }
        ResultAnalysisPanel.onScroll(ResultAnalysisPanel.scrollPosY);
        ResultAnalysisPanel.scrollPosY -= ResultAnalysisPanel.pendingScroll;
        if (ResultAnalysisPanel.pendingScroll > 1.0f || ResultAnalysisPanel.pendingScroll < -1.0f) {
            ResultAnalysisPanel.pendingScroll *= 0.7f;
        }
        if (ResultAnalysisPanel.pendingScroll != 0.0f) {
            if (ResultAnalysisPanel.scrollPosY < 0.0f) {
                isNegative = true;
            } else {
                isNegative = false;
            }
            if (wasNegative == isNegative) {
                ResultAnalysisPanel.scrollHandler.postDelayed(ResultAnalysisPanel.scrollTask, 1);
            }
        }
    }
}
