/*
 * Sets the main screen's Bluetooth icon to the "on" drawable when run, through the main view
 * passed at construction.
 */
package com.fenvebex.skeepermozart;

/**
 * bluetooth status job thread
 */
class BluetoothOnIconRunnable implements Runnable {

    private final MainView mainView;

    BluetoothOnIconRunnable(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void run() {
        mainView.bluetoothIcon.setImageResource(R.drawable.icon_bluetooth_on);
    }
}
