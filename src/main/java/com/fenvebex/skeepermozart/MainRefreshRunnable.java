package com.fenvebex.skeepermozart;

/**
 * 전체 화면 갱신 작업 수행 thread class
 */
class MainRefreshRunnable implements Runnable {
    private final MainView mainView;

    MainRefreshRunnable(MainView layer) {
        mainView = layer;
    }

    @Override
    public void run() {
        // Wraps refreshView so a full redraw can be posted as one job.
        mainView.refreshView();
    }
}
