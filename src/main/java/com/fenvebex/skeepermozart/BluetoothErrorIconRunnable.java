/*
 * Sets the main screen's Bluetooth icon to the error drawable when run; because it changes a view,
 * it has to run on the UI thread.
 */
package com.fenvebex.skeepermozart;

/**
 * bluetooth status job thread
 */
class BluetoothErrorIconRunnable implements Runnable {

    private final MainView mainView;

    BluetoothErrorIconRunnable(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void run() {
        mainView.bluetoothIcon.setImageResource(R.drawable.icon_bluetooth_error);
    }
}
