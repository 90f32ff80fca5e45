// Stand-in for the SlidingMenu library: the menu (behind) view lies under the content (above) view, which slides right to show it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener { void onOpen(); }
    public interface OnCloseListener { void onClose(); }

    private final View behind, above;
    private final int margin, slop;
    private int touchMode = TOUCHMODE_MARGIN, behindOffset, shadowWidth;
    private Drawable shadow;
    private OnOpenListener openListener;
    private OnCloseListener closeListener;
    private boolean open;
    private float downX;

    public SlidingMenu(Context context, View behind, View above) {
        super(context);
        this.behind = behind;
        this.above = above;
        margin = (int) (48 * getResources().getDisplayMetrics().density);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        behind.setVisibility(INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above);
    }

    // Only LEFT exists, and without animation there is nothing to fade.
    public void setMode(int mode) {}
    public void setFadeDegree(float degree) {}
    public void setFadeEnabled(boolean enabled) {}

    public void setTouchModeAbove(int mode) { touchMode = mode; }
    public void setShadowWidth(int width) { shadowWidth = width; }
    public void setShadowDrawable(int resId) { shadow = getContext().getDrawable(resId); }
    public void setOnOpenListener(OnOpenListener listener) { openListener = listener; }
    public void setOnCloseListener(OnCloseListener listener) { closeListener = listener; }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
        ((LayoutParams) behind.getLayoutParams()).rightMargin = offset;
        behind.requestLayout();
    }

    public void toggle() { setOpen(!open); }

    public void showContent() { if (open) setOpen(false); }

    /**
     * The menu opens or closes at once, without the library's sliding animation, and the content
     * does not follow the finger during a swipe.
     */
    private void setOpen(boolean show) {
        open = show;
        behind.setVisibility(show ? VISIBLE : INVISIBLE);
        above.setTranslationX(show ? getWidth() - behindOffset : 0);
        invalidate();
        if (show && openListener != null) openListener.onOpen();
        if (!show && closeListener != null) closeListener.onClose();
    }

    private boolean onContent() { return open && downX >= above.getTranslationX(); }

    /**
     * Only TOUCHMODE_MARGIN lets a swipe open the menu here; any other mode, the library's
     * full-screen mode included, opens nothing.
     */
    private boolean inMargin() { return !open && touchMode == TOUCHMODE_MARGIN && downX < margin; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) downX = e.getX();
        return onContent() || (inMargin() && e.getX() - downX > slop);
    }

    // A tap on the visible content strip closes; a swipe from the left margin opens.
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            if (onContent()) setOpen(false);
            else if (inMargin() && e.getX() - downX > slop) setOpen(true);
        }
        return onContent() || inMargin();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (open && shadow != null) {
            int x = (int) above.getTranslationX();
            shadow.setBounds(x - shadowWidth, 0, x, getHeight());
            shadow.draw(canvas);
        }
    }
}
