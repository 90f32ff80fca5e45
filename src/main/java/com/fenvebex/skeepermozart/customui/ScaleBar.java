/*
 * Sizes a bar bitmap from two counts and maps a count to an offset along maxValue.
 */
package com.fenvebex.skeepermozart.customui;

import android.graphics.Bitmap;

import com.fenvebex.skeepermozart.UiConstants;

class ScaleBar {
    public Bitmap barBitmap;
    float barWidth;
    int endCount;
    public float maxValue;
    int startCount;

    ScaleBar() {
    }

    /**
     * Returns -1 until setRange has made a bar, and 0 for counts below startCount. Otherwise
     * maxValue minus barWidth is split into endCount − startCount steps. With maxValue 1000,
     * barWidth 200, startCount 2, endCount 10 and count 5, the result is 800 × 4 / 8 = 400.
     */
    public float progressFor(int count) {
        float percent;
        if (this.barWidth == 0.0f) {
            percent = -1.0f;
        } else if (count < this.startCount) {
            percent = 0.0f;
        } else {
            percent = (this.maxValue - this.barWidth) * (count - this.startCount + 1) / (this.endCount - this.startCount);
        }
        return percent;
    }

    /**
     * Does nothing if endCount is unchanged. Otherwise the width is startCount/endCount of
     * maxValue, raised to at least 100 scaled units and then capped at 40% of maxValue. If
     * endCount does not exceed startCount, the width and endCount stay at 0.
     */
    public void setRange(int endCount, int startCount) {
        if (endCount != this.endCount) {
            this.barWidth = 0.0f;
            this.endCount = 0;
            if (endCount > startCount) {
                this.barWidth = startCount * this.maxValue / endCount;
                if (this.barWidth < 100.0f * UiConstants.scaleX) {
                    this.barWidth = 100.0f * UiConstants.scaleX;
                }
                if (this.barWidth >= this.maxValue * 0.4f) {
                    this.barWidth = this.maxValue * 0.4f;
                }
                this.endCount = endCount;
                this.startCount = startCount;
                this.barBitmap = Bitmap.createBitmap((int) (this.barWidth + 0.5d), (int) ((40.0f * UiConstants.scaleY) + 0.5d), Bitmap.Config.ARGB_8888);
                this.barBitmap.eraseColor(1075978786);
            }
        }
    }
}
