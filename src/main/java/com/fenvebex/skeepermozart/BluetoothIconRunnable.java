/*
 * Resets the main screen's Bluetooth icon to the plain drawable when run, through the main view
 * passed at construction.
 */
package com.fenvebex.skeepermozart;

/**
 * bluetooth status job thread
 */
class BluetoothIconRunnable implements Runnable {

    private final MainView mainView;

    BluetoothIconRunnable(MainView layer) {
        mainView = layer;
    }

    @Override
    public void run() {
        mainView.bluetoothIcon.setImageResource(R.drawable.icon_bluetooth);
    }
}
