package com.fenvebex.skeepermozart;

import android.view.View;

/**
 * 사용자가 intro view를 터치했을때의 listener
 * 현재 페이지부터 남은 페이지의 애니메이션을 종료시키고 페이지를 가림
 */
class IntroClickListener implements View.OnClickListener {
    private final IntroView introView;

    IntroClickListener(IntroView introView) {
        this.introView = introView;
    }

    @Override
    public void onClick(View v) {
        // Hides every page from the current one through the last (index 2); earlier pages were
        // already hidden as their animations ended.
        for (int i = introView.pageIndex; i < 3; i++) {
            introView.layouts[i].clearAnimation();
            introView.layouts[i].setVisibility(View.GONE);
        }
    }
}
