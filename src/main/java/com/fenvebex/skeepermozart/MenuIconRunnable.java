/*
 * Switches the menu button's background between the list icon and the history-previous icon when
 * run.
 */
package com.fenvebex.skeepermozart;

/**
 * 뒤로 가기등 버튼 아이템 교환 thread class
 */
class MenuIconRunnable implements Runnable {

    private final MainView mainView;

    MenuIconRunnable(MainView layer, int showPrevIcon) {
        this.mainView = layer;
        this.showPrevIcon = showPrevIcon;
    }

    private final int showPrevIcon;

    @Override
    public void run() {
        // Only 0 shows the list icon; any other value shows the previous-arrow icon.
        if (showPrevIcon == 0)
            mainView.menuButton.setBackgroundResource(R.drawable.icon_list);
        else
            mainView.menuButton.setBackgroundResource(R.drawable.icon_his_prev);
    }
}
