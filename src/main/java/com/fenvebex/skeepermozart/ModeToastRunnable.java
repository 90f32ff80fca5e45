package com.fenvebex.skeepermozart;

import android.widget.Toast;

import com.fenvebex.skeepermozart.model.BabyProfile;

/**
 * 현재 Mozart mode toast 표시
 */
class ModeToastRunnable implements Runnable {
    @Override
    public void run() {
        // Shows "Fetal" when isBabyMode() is true, otherwise "Bell"; MainView.mainActivity must
        // already be set.
        if (BabyProfile.isBabyMode())
            Toast.makeText(MainView.mainActivity,
                    "*Mozart Mode : Fetal",
                    android.widget.Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(MainView.mainActivity,
                    "*Mozart Mode : Bell",
                    android.widget.Toast.LENGTH_SHORT).show();
    }
}
