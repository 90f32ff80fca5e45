/*
 * Restyles the main title bar for one page. From the page index it picks the title text,
 * alignment, background color and mode-name visibility, then writes them into the main view's
 * widgets. Only page 1 takes its color from the current profile.
 */
package com.fenvebex.skeepermozart;

import android.view.Gravity;
import android.view.View;

import com.fenvebex.skeepermozart.ui.GuideResources;
import com.fenvebex.skeepermozart.model.BabyProfile;

/**
 * 페이지별 타이틀 영역(제목, 정렬, 배경색, mode text) 갱신 runnable
 */
class ConditionTextRunnable implements Runnable {

    private final MainView mainView;

    ConditionTextRunnable(MainView mainView, int pageIndex) {
        this.mainView = mainView;
        this.pageIndex = pageIndex;
    }

    /**
     * Page index; it also indexes GuideResources.pageTitleIds, so it must be within that array.
     */
    private final int pageIndex;

    @Override
    public void run() {
        int title;
        int gravity;
        int color;
        int visibility;
        // Defaults are set first: the page's title from the table, centered, base green, and the
        // mode name shown. The switch then overrides them per page, and any index not listed hides
        // the mode name.
        title = GuideResources.pageTitleIds[pageIndex];
        visibility = View.VISIBLE;
        gravity = Gravity.CENTER;
        color = 0xFFC0DD76;
        switch (pageIndex) {
            case 0:
                color = 0xFFC0DD76;
                visibility = View.GONE;
                break;
            case 1:
                // Without a current profile the color stays base green; a mode type of 2, for
                // example, gives 0xFFF6ACAB through colorForMode.
                if (BabyProfile.current != null)
                    color = UiConstants.colorForMode(BabyProfile.current.type);
                visibility = View.VISIBLE;
                gravity = Gravity.LEFT;  //왼쪽 정렬
                // 4097 is the state MainHandler sets just before showing page 1, so page 1 then
                // shows the history-play title.
                if (mainView.measureState == 4097)
                    title = R.string.title_history_play;
                break;
            case 2:
                color = 0xFFC0DD76;
                visibility = View.VISIBLE;
                gravity = Gravity.LEFT;  //왼쪽 정렬
                break;
            case 4:
            case 3:
                visibility = View.GONE;
                gravity = Gravity.LEFT;  //왼쪽 정렬
                color = 0xFFC0DD76;
                break;
            case 5:
                color = 0xFFC0DD76;
                visibility = View.GONE;
                break;
            default:
                color = 0xFFC0DD76;
                visibility = View.GONE;
                break;
        }
        mainView.titleAreaLayout.setBackgroundColor(color);
        mainView.mainTitle.setGravity(gravity);
        if (mainView.isModernApi) {
            // On modern API levels the menu follows the page color. menuBackgroundColor caches
            // that color, so the menu is repainted only on a change, and the slide listeners read
            // the same cache.
            if (mainView.menuBackgroundColor != color) {
                mainView.slidingMenu.setBackgroundColor(color);
                mainView.menuBackgroundColor = color;
            }
        }
        if (visibility != View.VISIBLE)
            mainView.selectedModeName.setVisibility(View.GONE);
        else
            mainView.selectedModeName.setVisibility(View.VISIBLE);
        // Page 5 keeps the title text it already shows.
        if (pageIndex != 5)
            mainView.mainTitle.setText(title);
    }
}
