/*
 * Builds the intro screen by calling setupIntroViews on the intro activity passed at construction.
 */
package com.fenvebex.skeepermozart;

/**
 * IntroView 화면 구성 실행용 runnable
 */
class IntroStartRunnable implements Runnable {

    private final IntroView introView;

    IntroStartRunnable(IntroView introView) {
        this.introView = introView;
    }

    @Override
    public void run() {
        introView.setupIntroViews();
    }
}
