/*
 * Steps through the three intro pages as each animation ends. Pages 0 and 1 are hidden and the
 * index moves forward; after page 2 that page is hidden, MainView is started and the intro
 * activity finishes.
 */
package com.fenvebex.skeepermozart;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

/**
 * intro 페이지 애니메이션 종료시 다음 페이지로 전환, 마지막 페이지 후 MainView 시작
 */
class IntroAnimationListener implements Animation.AnimationListener {
    private final IntroView introView;

    IntroAnimationListener(IntroView introView) {
        this.introView = introView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d("HanaYoon", "A.E:" + introView.pageIndex);
        // layouts needs at least three entries; indexes 0 and 1 move forward, and any other index
        // is treated as the last page.
        if (introView.pageIndex < 2) {
            introView.layouts[introView.pageIndex].setVisibility(View.GONE);
            introView.pageIndex += 1;
        } else {
            introView.layouts[2].setVisibility(View.GONE);
            Intent i = new Intent(introView, MainView.class);
            introView.startActivity(i);
            introView.finish();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
