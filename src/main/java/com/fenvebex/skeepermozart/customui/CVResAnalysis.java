/*
 * A plain View that draws one of ResultAnalysisPanel's shared tab bitmaps at its top-left corner,
 * with index choosing which one. That bitmap must exist before the view draws.
 */
package com.fenvebex.skeepermozart.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

class CVResAnalysis extends View {
    int index;

    public CVResAnalysis(Context context) {
        super(context);
    }

    public CVResAnalysis(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CVResAnalysis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(ResultAnalysisPanel.tabBitmaps[this.index], 0.0f, 0.0f, null);
        super.onDraw(canvas);
    }
}
