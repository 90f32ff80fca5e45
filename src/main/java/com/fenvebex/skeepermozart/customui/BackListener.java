/*
 * Callback that CVKEEditText invokes when it sees the back key released.
 */
package com.fenvebex.skeepermozart.customui;

public interface BackListener {
    void onBack();
}
