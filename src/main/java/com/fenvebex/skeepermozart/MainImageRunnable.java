/*
 * Sets the main Bluetooth icon to whatever drawable resource id was passed in, unlike the
 * runnables that each set one fixed icon.
 */
package com.fenvebex.skeepermozart;

/**
 * 블루투스 아이콘 이미지 변경
 */
class MainImageRunnable implements Runnable {

    private final MainView mainView;

    MainImageRunnable(MainView mainView, int resid) {
        this.mainView = mainView;
        this.imageResId = resid;
    }

    private final int imageResId;

    @Override
    public void run() {
        mainView.bluetoothIcon.setImageResource(imageResId);
    }
}
