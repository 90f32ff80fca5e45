/*
 * When the sliding menu opens, paints it base green and fades in the dark overlay; the close
 * listener later restores the page color.
 */
package com.fenvebex.skeepermozart;

import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 메뉴가 열렸을때 화면 어둡게 하는 부분
 */
class MainSlideOpenListener implements SlidingMenu.OnOpenListener {
    private final MainView mainView;

    MainSlideOpenListener(MainView mainView) {
        this.mainView = mainView;
    }


    @Override
    public void onOpen() {
        if (mainView.menuBackgroundColor != 0xFFC0DD76)
            mainView.slidingMenu.setBackgroundColor(0xFFC0DD76);
        // The overlay is made visible first, because MainAnimationListener sets it GONE when an
        // animation ends.
        mainView.darkBackground.setVisibility(View.VISIBLE);
        mainView.darkBackground.startAnimation(mainView.fadeInSet);
    }


}
