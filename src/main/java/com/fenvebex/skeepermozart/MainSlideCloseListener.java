/*
 * When the sliding menu closes, restores the page color cached in menuBackgroundColor and fades
 * out the dark overlay.
 */
package com.fenvebex.skeepermozart;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 메뉴가 닫히는 부분
 */
class MainSlideCloseListener implements SlidingMenu.OnCloseListener {
    private final MainView mainView;

    MainSlideCloseListener(MainView mainView) {
        this.mainView = mainView;
    }


    @Override
    public void onClose() {
        // The open listener paints the menu base green, so a cached base green needs no repaint.
        if (mainView.menuBackgroundColor != 0xFFC0DD76)
            mainView.slidingMenu.setBackgroundColor(mainView.menuBackgroundColor);
        mainView.darkBackground.clearAnimation();
        mainView.darkBackground.startAnimation(mainView.fadeOutSet);
    }


}
