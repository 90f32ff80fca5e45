/*
 * An EditText that reports a released back key to a BackListener before the input method handles
 * it, then passes the event on unchanged. The listener is set through setOnKeyPreImeCallback. It
 * must be set before any back press, because onKeyPreIme calls it without a null check.
 */
package com.fenvebex.skeepermozart.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CVKEEditText extends EditText {
    BackListener backListener;

    public CVKEEditText(Context context) {
        super(context);
    }

    public CVKEEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CVKEEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP is reported, so one press notifies once, and the event still goes on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            this.backListener.onBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyPreImeCallback(BackListener listener) {
        backListener = listener;
    }
}
