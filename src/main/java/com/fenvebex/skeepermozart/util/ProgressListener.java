package com.fenvebex.skeepermozart.util;

/**
 * Reports a status change: module 1 to 4 picks a Bluetooth icon and 5 the menu icon; value
 * qualifies it.
 */
public interface ProgressListener {
    void onProgress(int module, int value);
}
