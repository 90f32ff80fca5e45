/*
 * Sets the main screen's Bluetooth icon to the data drawable when run, using the main view passed
 * at construction.
 */
package com.fenvebex.skeepermozart;

/**
 * bluetooth status job thread
 */
class BluetoothDataIconRunnable implements Runnable {

    private final MainView mainView;

    BluetoothDataIconRunnable(MainView layer) {
        mainView = layer;
    }

    @Override
    public void run() {
        mainView.bluetoothIcon.setImageResource(R.drawable.icon_bluetooth_data);
    }
}
