/*
 * Hides the main view's dark overlay when the animation it listens to ends, and ignores start and
 * repeat events. MainSlideOpenListener makes the same overlay visible again, so the two together
 * toggle it.
 */
package com.fenvebex.skeepermozart;

import android.view.View;
import android.view.animation.Animation;

class MainAnimationListener implements Animation.AnimationListener {
    /**
     * 슬라이드 애니메이션 종료 visibility 처리용
     */
    private final MainView mainView;

    MainAnimationListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mainView.darkBackground.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
