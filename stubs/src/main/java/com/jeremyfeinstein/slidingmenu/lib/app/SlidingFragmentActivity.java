// Stand-in for the SlidingMenu library's SlidingFragmentActivity: puts the content view above a menu layout in a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu menu;

    // Call after setContentView: the content view moves into the menu, above the behind layout.
    public void setBehindContentView(int layoutResId) {
        ViewGroup content = findViewById(android.R.id.content);
        View above = content.getChildAt(0);
        content.removeView(above);
        menu = new SlidingMenu(this, getLayoutInflater().inflate(layoutResId, content, false), above);
        content.addView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public SlidingMenu getSlidingMenu() { return menu; }

    public void toggle() { menu.toggle(); }

    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        return view != null || menu == null ? view : menu.<T>findViewById(id);
    }
}
