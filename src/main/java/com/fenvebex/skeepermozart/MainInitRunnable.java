/*
 * Starts measuring through the static MainView.startMeasuring each time this task runs on a thread
 * or handler.
 */
package com.fenvebex.skeepermozart;

/**
 * MainView.startMeasuring 실행 runnable
 */
class MainInitRunnable implements Runnable {
    private final MainView mainView;

    MainInitRunnable(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void run() {
        MainView.startMeasuring();
    }
}
