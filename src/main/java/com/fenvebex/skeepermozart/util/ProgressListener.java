package com.fenvebex.skeepermozart.util;

/**
 * Reports progress as current out of max.
 */
public interface ProgressListener {
    void onProgress(int current, int max);
}
