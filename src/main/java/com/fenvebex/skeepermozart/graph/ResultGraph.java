/*
 * Plots a series of points as two traces over a fixed grid. values map onto a 40 to 140 scale and
 * secondValues onto a 60 to 100 percent scale, each placed horizontally at ratios times
 * graphWidth. initSize must run first: it builds the static background bitmap and the buffer
 * overlay, and onDraw stacks the two. setMode clears the buffer and draws the mode's step grid,
 * scale labels and mean lines, then starts AnimationTask, which calls advanceAnimation once per
 * frame to fade each point in. zoomBy and scrollBy rescale the x axis around scrollOffset, and the
 * new range takes effect at the next setMode.
 */
package com.fenvebex.skeepermozart.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.util.AppSettings;

import java.util.ArrayList;

public class ResultGraph extends ImageView {

    private Paint paint;

    private float topY;

    private float bottomY;

    private float stepWidth;

    private float textSize;

    private Paint bgPaint;

    private float plotHeight;

    /**
     * Float entries read by index in step with ratios, so values and secondValues must hold at
     * least as many entries as ratios.
     */
    public ArrayList values;

    /**
     * Horizontal position of each point as a fraction of graphWidth; its size sets how many points
     * are drawn and animated.
     */
    public ArrayList ratios;

    public ArrayList secondValues;

    /**
     * Index 0 is drawn on the value scale and index 1 on the percent scale as dashed lines; null
     * skips all mean lines.
     */
    public float[] totalMeans;

    /**
     * Same layout as totalMeans, drawn only by setMode with the second dash pattern.
     */
    public float[] selectedMeans;

    /**
     * Grid and scale labels, drawn once in initSize and never cleared; onDraw paints it under
     * buffer.
     */
    Bitmap backgroundBitmap;

    Canvas bufferCanvas;

    /**
     * Overlay for mode-dependent content; setMode clears it and redraws it.
     */
    Bitmap buffer;

    Handler handler;

    /**
     * Stays -1 until setMode gets a non-negative mode; zoomBy also uses it to index startIndices
     * and endIndices.
     */
    private int mode;

    /**
     * pointCount is the number of points to animate, animStep the point now fading in, and
     * animDelay the milliseconds between frames; AnimationTask reads all three.
     */
    int pointCount;

    int animStep;

    int animDelay;

    /**
     * Previous point's x and its two y values, where the next point's connecting lines start; they
     * change only on a point's last frame.
     */
    private float prevX;
    private float prevY1;
    private float prevY2;

    private float graphWidth;

    private float iconWidth;
    private float iconHeight;

    private int maxValue;

    private int graphHeight;

    private final int minValue;

    private final int refValue;

    /**
     * Screen x of each step line under the current zoom, filled in by zoomBy.
     */
    private float[] zoomedPositions;

    /**
     * Unzoomed x of the 24 step lines, set in initSize as multiples of stepWidth.
     */
    private float[] stepPositions;

    /**
     * The mode selects the column of these two tables, so modes 0, 1 and 2 span 24, 30 and 11
     * steps.
     */
    public final int[] startIndices = {0, 1, 1};

    public final int[] endIndices = {24, 31, 12};

    /**
     * The visible step range. setRange and zoom resets copy it from the tables above, and zooming
     * in narrows it to the steps that are on screen.
     */
    public int startIndex;

    public int endIndex;

    /**
     * Zoom center in unzoomed x; zoomX keeps this x fixed while it scales distances from it.
     */
    public float scrollOffset;

    Bitmap dotIcon;

    Bitmap dotIconAlt;

    Runnable animationTask;

    /**
     * Frame counter within one point's fade, stepping by 8 from 0 up to 64.
     */
    private int alphaStep;

    /**
     * invZoom is kept at 1 / zoom so unzoom and scrollBy can map screen distances back to unzoomed
     * ones.
     */
    private float zoom = 1.0f;

    private float invZoom = 1.0f;

    public ResultGraph(Context context) {
        super(context);
        // All three constructors set the same defaults. The value axis runs from 40 to 140, and
        // the step arrays hold 24 entries to match the mode 0 span.
        mode = -1;
        maxValue = 140;
        minValue = 40;
        refValue = 60;
        stepPositions = new float[24];
        zoomedPositions = new float[24];
        backgroundBitmap = null;
        selectedMeans = new float[2];
        ratios = new ArrayList();
        values = new ArrayList();
        secondValues = new ArrayList();
        handler = new Handler();
        animationTask = new AnimationTask(this);
    }

    public ResultGraph(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mode = -1;
        maxValue = 140;
        minValue = 40;
        refValue = 60;
        stepPositions = new float[24];
        zoomedPositions = new float[24];
        backgroundBitmap = null;
        selectedMeans = new float[2];
        ratios = new ArrayList();
        values = new ArrayList();
        secondValues = new ArrayList();
        handler = new Handler();
        animationTask = new AnimationTask(this);
    }

    public ResultGraph(Context context, AttributeSet attrs, int t) {
        super(context, attrs, t);
        mode = -1;
        maxValue = 140;
        minValue = 40;
        refValue = 60;
        stepPositions = new float[24];
        zoomedPositions = new float[24];
        backgroundBitmap = null;
        selectedMeans = new float[2];
        ratios = new ArrayList();
        values = new ArrayList();
        secondValues = new ArrayList();
        handler = new Handler();
        animationTask = new AnimationTask(this);
    }

    private float valueToY(float value) {
        // Out-of-range values are pinned to the plot edges before a linear map. With the defaults,
        // 90 lands halfway between bottomY and topY, and 200 lands on topY.
        float diff = maxValue - minValue;
        if(value > maxValue) {
            value = maxValue - 0.0f;
        } else if(value < minValue) {
            value = 0.0f + minValue;
        }
        return bottomY - (value - minValue) * plotHeight / diff;
    }

    // maps a percentage between 60 and 100 onto the plot height
    private float percentToY(float value) {
        if (value < 60.0f) {
            value = 60.0f;
        }
        // Only the lower bound is clamped: 80 gives bottomY minus half of plotHeight, while 30 is
        // raised to 60 and lands on bottomY.
        return bottomY - (value - 60.0f) * plotHeight / 40.0f;
    }

    /**
     * Static view used by setMode for negative modes. It redraws the value-scale labels, the total
     * mean lines and every point as a plain circle, with no step grid and no animation.
     */
    private void drawPoints() {
        paint.setColor(AppSettings.COLOR_LIGHT_GRAY);
        paint.setStrokeWidth(1.0f);
        paint.setPathEffect(null);
        paint.setColor(AppSettings.COLOR_MID_GRAY);
        paint.setTextAlign(Paint.Align.LEFT);
        bufferCanvas.drawText(Integer.toString(maxValue), 12.0f, this.topY - 4.0f, paint);
        bufferCanvas.drawText(Integer.toString((maxValue + minValue) / 2), 12.0f, (this.bottomY + this.topY) * 0.5f - 4.0f, paint);
        int size = ratios.size();
        if (size > 0) {
            if (totalMeans != null && (AppSettings.showTotavgihg || AppSettings.showSelavgihg)) {
                DashPathEffect dashPathEffect = new DashPathEffect(new float[]{7.0f, 3.0f}, 1.0f);
                paint.setStrokeWidth(2.0f);
                paint.setColor(AppSettings.COLOR_SKY_BLUE);
                // Each mean line is drawn only when the value lies strictly inside its range:
                // between 40 and maxValue for index 0, between 60 and 100 for index 1. A mean
                // exactly on a bound draws no line.
                if (AppSettings.showTotavgihg && 40.0f < totalMeans[0] && totalMeans[0] < maxValue) {
                    paint.setPathEffect(dashPathEffect);
                    float lineY = valueToY(totalMeans[0]);
                    bufferCanvas.drawLine(0.0f, lineY, graphWidth, lineY, paint);
                }
                paint.setColor(AppSettings.COLOR_HIGHLIGHT);
                if (AppSettings.showTotavgihg && 60.0f < totalMeans[1] && totalMeans[1] < 100.0f) {
                    paint.setPathEffect(dashPathEffect);
                    float lineY = percentToY(totalMeans[1]);
                    bufferCanvas.drawLine(0.0f, lineY, graphWidth, lineY, paint);
                }
            }
            // Circles need two or more points, so a single point shows only its mean lines.
            if (size > 1) {
                paint.setPathEffect(null);
                paint.setColor(AppSettings.COLOR_SKY_BLUE);
                for (int i = 0; i < size; i++) {
                    bufferCanvas.drawCircle(pointX(i), pointY(i), 4.0f, paint);
                }
                paint.setColor(AppSettings.COLOR_HIGHLIGHT);
                for (int i = 0; i < size; i++) {
                    bufferCanvas.drawCircle(pointX(i), secondPointY(i), 4.0f, paint);
                }
            }
        }
        invalidate();
    }

    /**
     * Each point takes eight calls. The first seven draw it at alpha 8 up to 56; the eighth
     * reaches 64, advances animStep and draws at alpha 160, then alphaStep restarts. Each frame
     * draws over the last at the same spot, so the icon builds up opacity.
     */
    final void advanceAnimation() {
        // The index is read before animStep can change, so the eighth frame still draws the point
        // that just finished.
        int index = animStep;
        boolean stepDone = false;
        alphaStep += 8;
        int alpha = alphaStep;
        if (alpha == 64) {
            ++animStep;
            alpha = 160;
            alphaStep = 0;
            stepDone = true;
        }
        if (mode == 0) {
            float x = this.pointX(index);
            // pointX returns -1 for points outside the data or the zoomed view. Such frames draw
            // nothing but still count toward the step.
            if (x >= 0.0f) {
                this.paint.setAlpha(alpha);
                float y = this.pointY(index);
                this.bufferCanvas.drawBitmap(this.dotIcon, x - this.iconWidth, y - this.iconHeight, this.paint);
                y = this.secondPointY(index);
                this.bufferCanvas.drawBitmap(this.dotIconAlt, x - this.iconWidth, y - this.iconHeight, this.paint);
                // Only the icon's column, over the full height, is invalidated.
                this.postInvalidate((int)(x - this.iconWidth), 0, (int)(x + this.iconWidth), this.graphHeight);
            }
        } else {
            float[] lines = new float[4];
            // the connecting lines slide into place while the icon fades in
            float offset = (alphaStep > 0 ? 64 - alphaStep : 0) * 0.5f;
            // offset is (64 - alphaStep) / 2: 28 px on the first frame, 4 px on the seventh, and 0
            // on the last, after alphaStep has been reset.
            float x = this.pointX(index);
            if (!(x < 0.0f)) {
                float y = this.pointY(index);
                // Puts the 0 to 255 alpha in the top byte in place of the color's own alpha.
                int alphaBits = alpha << 24;
                this.paint.setColor((AppSettings.COLOR_SKY_BLUE & 0xFFFFFF) + alphaBits);
                this.bufferCanvas.drawBitmap(this.dotIcon, x - this.iconWidth, y - this.iconHeight, this.paint);
                // Point 0 has no predecessor, so it draws no line; its last frame records the
                // start point for point 1.
                if (index > 0) {
                    lines[0] = this.prevX;
                    lines[1] = this.prevY1 + offset;
                    lines[2] = x;
                    lines[3] = y + offset;
                    this.bufferCanvas.drawLines(lines, this.paint);
                }
                // Updated only on the final frame, so every frame of this point draws from the
                // same previous point.
                if (stepDone) {
                    this.prevY1 = y;
                }
                y = this.secondPointY(index);
                this.paint.setColor(alphaBits + (AppSettings.COLOR_HIGHLIGHT & 0xFFFFFF));
                this.bufferCanvas.drawBitmap(this.dotIconAlt, x - this.iconWidth, y - this.iconHeight, this.paint);
                if (index > 0) {
                    lines[0] = this.prevX;
                    lines[1] = this.prevY2 + offset;
                    lines[2] = x;
                    lines[3] = offset + y;
                    this.bufferCanvas.drawLines(lines, this.paint);
                }
                // The dirty rectangle spans from the previous point to this one so the whole
                // connecting line repaints; this is why prevX changes only after this call.
                this.postInvalidate((int)(this.prevX - this.iconWidth), 0, (int)(this.iconWidth + x), this.graphHeight);
                if (stepDone) {
                    this.prevX = x;
                    this.prevY2 = y;
                }
            }
        }
    }

    /**
     * Width of one step of the current range. In mode 1 with the default range 1 to 31, this is
     * graphWidth / 30.
     */
    private float stepSpacing() {
        int count = this.endIndex - this.startIndex;
        return this.graphWidth / (float)count;
    }

    private float pointY(int index) {
        return this.valueToY(((Float)this.values.get(index)).floatValue());
    }

    /**
     * Ratio 0.5 on a 1000 px graph gives 500; at zoom 2 around scrollOffset 250 it becomes 750. A
     * result of -1 marks a point to skip.
     */
    private float pointX(int index) {
        if (index >= this.ratios.size()) {
            return -1.0f;
        }
        float x = ((Float)this.ratios.get(index)).floatValue() * this.graphWidth;
        if (this.zoom > 1.0f) {
            x = this.zoomX(x);
            if (x < 0.0f || x > this.graphWidth) {
                x = -1.0f;
            }
        }
        return x;
    }

    private float secondPointY(int index) {
        return percentToY(((Float) secondValues.get(index)).floatValue());
    }

    /**
     * Scales the distance from scrollOffset by zoom: x 300 with offset 250 and zoom 2 gives 350.
     */
    private float zoomX(float x) {
        return scrollOffset + (x - scrollOffset) * zoom;
    }

    /**
     * Maps a screen focus back to unzoomed x with the current invZoom and keeps it within 0 to
     * graphWidth, so the zoom center stays on the graph.
     */
    private void clampScroll(float v) {
        scrollOffset = unzoom(v);
        if(scrollOffset < 0.0f) {
            scrollOffset = 0.0f;
        } else if(scrollOffset > graphWidth) {
            scrollOffset = graphWidth;
        }
    }

    private float unzoom(float v) {
        return scrollOffset + (v - scrollOffset) * invZoom;
    }

    /**
     * Cancels any running animation and clears buffer. A negative mode then gets the static view.
     * Otherwise it draws the mode's step grid, labels and mean lines and schedules the point
     * animation. paint and bufferCanvas come from initSize, so initSize must have run.
     */
    public void setMode(int newMode) {
        this.animStep = 0;
        this.handler.removeCallbacks(this.animationTask);
        // With PorterDuff CLEAR the color is ignored and every pixel becomes transparent.
        this.bufferCanvas.drawColor(16777215, PorterDuff.Mode.CLEAR);
        if (newMode < 0) {
            this.drawPoints();
        } else {
            // This is called before mode is updated, so setRange compares against the old mode;
            // choosing the same mode again keeps a zoomed range.
            this.setRange(newMode);
            this.mode = newMode;
            this.paint.setColor(AppSettings.COLOR_LIGHT_GRAY);
            this.paint.setStrokeWidth(1.0f);
            this.paint.setPathEffect(null);
            this.paint.setTextAlign(Paint.Align.CENTER);
            this.paint.setTextSize(this.textSize);
            // Step labels sit one text height below the bottom axis.
            float textY = this.bottomY + this.textSize + 0.0f;
            int label = this.startIndex + 1;
            if (newMode == 0) {
                if (this.zoom == 1.0f) {
                    // every third vertical line gets a label
                    int nextLabel = label + 2;
                    // The last stepPositions entry sits on the screen's right edge and is skipped.
                    // With the mode 0 defaults, lines are numbered 1 to 23 and labels fall on 3,
                    // 6, 9 up to 21.
                    for (int i = 0; i < this.stepPositions.length - 1; i++, label++) {
                        float lineX = this.stepPositions[i];
                        this.bufferCanvas.drawLine(lineX, this.topY, lineX, this.bottomY, this.paint);
                        if (label == nextLabel) {
                            this.bufferCanvas.drawText(Integer.toString(label), lineX, textY, this.paint);
                            nextLabel += 3;
                        }
                    }
                } else {
                    // Above zoom 1.3 every visible line is labeled, otherwise every other one.
                    // current counts only lines inside the view, because off-screen lines continue
                    // before current++, so the first visible line is always labeled.
                    int labelStep = this.zoom > 1.3f ? 1 : 2;
                    int current = label;
                    for (int i = 0; i < this.zoomedPositions.length - 1; i++) {
                        float lineX = this.zoomedPositions[i];
                        if (lineX <= 0.0f || lineX >= this.graphWidth) continue;
                        this.bufferCanvas.drawLine(lineX, this.topY, lineX, this.bottomY, this.paint);
                        if (current == label) {
                            this.bufferCanvas.drawText(Integer.toString(current), lineX, textY, this.paint);
                            label += labelStep;
                        }
                        current++;
                    }
                }
            } else {
                int labelStep;
                int nextLabel;
                // Mode 2 labels every line from startIndex + 1 upward, while other modes label
                // every second number from 3. With mode 1's range starting at 1, lines are
                // numbered 2, 3, 4 and so on, and labeled 3, 5, 7 and so on.
                if (newMode == 2) {
                    labelStep = 1;
                    nextLabel = label;
                } else {
                    labelStep = 2;
                    nextLabel = 3;
                }
                float spacing = this.stepSpacing();
                float lineX = spacing;
                // Lines start one spacing in from the left edge and stop before graphWidth, so
                // neither edge gets a line.
                while (lineX < this.graphWidth) {
                    this.bufferCanvas.drawLine(lineX, this.topY, lineX, this.bottomY, this.paint);
                    if (label == nextLabel) {
                        this.bufferCanvas.drawText(Integer.toString(label), lineX, textY, this.paint);
                        nextLabel += labelStep;
                    }
                    lineX += spacing;
                    label++;
                }
            }

            this.paint.setColor(AppSettings.COLOR_MID_GRAY);
            this.paint.setTextAlign(Paint.Align.LEFT);
            this.bufferCanvas.drawText(Integer.toString(this.maxValue), 12.0f, this.topY - 4.0f, this.paint);
            this.bufferCanvas.drawText(Integer.toString((this.maxValue + this.minValue) / 2), 12.0f, (this.bottomY + this.topY) * 0.5f - 4.0f, this.paint);

            int size = this.ratios.size();
            if (size > 0) {
                if (this.totalMeans != null && (AppSettings.showTotavgihg || AppSettings.showSelavgihg)) {
                    DashPathEffect dashPathEffect = new DashPathEffect(new float[]{7.0f, 3.0f}, 1.0f);
                    // selectedMeans use a long-dash, short-gap pattern to tell them apart from
                    // totalMeans. Since selectedMeans start at 0, their lines appear only after they
                    // are set inside the ranges.
                    DashPathEffect dashPathEffect2 = new DashPathEffect(new float[]{18.0f, 2.0f, 2.0f, 2.0f}, 2.0f);
                    this.paint.setStrokeWidth(2.0f);
                    this.paint.setColor(AppSettings.COLOR_SKY_BLUE);
                    if (AppSettings.showTotavgihg && 40.0f < this.totalMeans[0] && this.totalMeans[0] < this.maxValue) {
                        this.paint.setPathEffect(dashPathEffect);
                        float lineY = this.valueToY(this.totalMeans[0]);
                        this.bufferCanvas.drawLine(0.0f, lineY, this.graphWidth, lineY, this.paint);
                    }
                    if (AppSettings.showSelavgihg && 40.0f < this.selectedMeans[0] && this.selectedMeans[0] < this.maxValue) {
                        this.paint.setPathEffect(dashPathEffect2);
                        float lineY = this.valueToY(this.selectedMeans[0]);
                        this.bufferCanvas.drawLine(0.0f, lineY, this.graphWidth, lineY, this.paint);
                    }
                    this.paint.setColor(AppSettings.COLOR_HIGHLIGHT);
                    if (AppSettings.showTotavgihg && 60.0f < this.totalMeans[1] && this.totalMeans[1] < 100.0f) {
                        this.paint.setPathEffect(dashPathEffect);
                        float lineY = this.percentToY(this.totalMeans[1]);
                        this.bufferCanvas.drawLine(0.0f, lineY, this.graphWidth, lineY, this.paint);
                    }
                    if (AppSettings.showSelavgihg && 60.0f < this.selectedMeans[1] && this.selectedMeans[1] < 100.0f) {
                        this.paint.setPathEffect(dashPathEffect2);
                        float lineY = this.percentToY(this.selectedMeans[1]);
                        this.bufferCanvas.drawLine(0.0f, lineY, this.graphWidth, lineY, this.paint);
                    }
                }
                // Frames come every 6 ms for more than 10 points and every 12 ms otherwise.
                this.pointCount = size;
                if (this.pointCount > 10) {
                    this.animDelay = 6;
                } else {
                    this.animDelay = 12;
                }
                // prevY1 and prevY2 need no reset, because point 0 draws no line and sets them on
                // its last frame.
                this.alphaStep = 0;
                this.prevX = 0.0f;
                // This stroke width applies to the connecting lines that advanceAnimation draws.
                this.paint.setStrokeWidth(4.0f);
                this.paint.setPathEffect(null);
                // The first frame runs after 10 ms, and AnimationTask then reposts itself every
                // animDelay ms until animStep reaches pointCount. With no points this is skipped,
                // and only the grid and labels show.
                this.handler.postDelayed(this.animationTask, 10L);
            }
            this.invalidate();
        }
    }

    /**
     * Sets geometry from the given size and the UI scale. Only the first call builds the bitmaps
     * and icons; later calls recompute geometry and replace paint but keep the first bitmaps and
     * their size.
     */
    public void initSize(int width, int height) {
        this.graphWidth = (float)width;
        this.graphHeight = height;
        this.topY = 76.0f * UiConstants.scaleY;
        this.bottomY = 624.0f * UiConstants.scaleY;
        this.plotHeight = this.bottomY - this.topY;
        // This is a quarter of the plot height. The loop below draws four grid lines starting at
        // topY, and the bottom line is drawn separately and thicker.
        float lineStep = (this.bottomY - this.topY) * 0.25f;
        this.textSize = 46.0f * UiConstants.scaleY;
        // Step positions always follow the mode 0 span of 24 and screenWidth, not the width
        // argument. A 1080 px screen gives stepWidth 45 and lines at 45, 90 and so on up to 1080.
        int stepCount = this.endIndices[0] - this.startIndices[0];
        this.scrollOffset = UiConstants.screenWidth / 2;
        this.stepWidth = (float)UiConstants.screenWidth / (float)stepCount;
        for (int i = 0; i < stepCount; i++) {
            this.stepPositions[i] = (float)(i + 1) * this.stepWidth;
        }
        this.bgPaint = new Paint();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        if (this.backgroundBitmap == null) {
            this.backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas backgroundCanvas = new Canvas(this.backgroundBitmap);
            this.bufferCanvas = new Canvas(this.buffer);
            this.paint.setColor(AppSettings.COLOR_MID_GRAY);
            backgroundCanvas.drawColor(16777215);
            for (float lineY = this.topY; lineY < this.bottomY; lineY += lineStep) {
                backgroundCanvas.drawLine(0.0f, lineY, this.graphWidth, lineY, this.paint);
            }
            this.paint.setStrokeWidth(3.0f);
            backgroundCanvas.drawLine(0.0f, this.bottomY, this.graphWidth, this.bottomY, this.paint);
            this.paint.setTextSize(textSize);
            this.paint.setTextAlign(Paint.Align.RIGHT);
            // The right side carries the percent scale (100 at the top, 80 in the middle, 60 at
            // the bottom), and the left side carries the value scale's 40. setMode and drawPoints
            // add 140 and 90 to the buffer.
            backgroundCanvas.drawText(getResources().getString(R.string.measure_100persent), graphWidth - 12.0f, topY - 4.0f, paint);
            String text = new StringBuilder(String.valueOf(Integer.toString(60))).append("%").toString();
            backgroundCanvas.drawText(text, graphWidth - 12.0f, bottomY - 4.0f, paint);
            text = new StringBuilder(String.valueOf(Integer.toString(80))).append("%").toString();
            backgroundCanvas.drawText(text, graphWidth - 12.0f, (topY + bottomY) / 2.0f - 4.0f, paint);
            this.paint.setTextAlign(Paint.Align.LEFT);
            backgroundCanvas.drawText(Integer.toString(40), 12.0f, this.bottomY - 4.0f, this.paint);
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_graph_01);
            this.iconWidth = 31.0f * UiConstants.scaleY;
            this.iconHeight = 26.0f * UiConstants.scaleY;
            this.dotIcon = Bitmap.createScaledBitmap(bitmap, (int)this.iconWidth, (int)this.iconHeight, true);
            this.dotIconAlt = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_graph_02), (int)this.iconWidth, (int)this.iconHeight, true);
            // keep half sizes to center the icons on their points
            this.iconWidth *= 0.5f;
            this.iconHeight *= 0.5f;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending frames so the handler does not keep drawing into the buffer after the view
        // leaves the window.
        this.handler.removeCallbacks(this.animationTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas c) {
        // The background is drawn first, then the transparent buffer over it.
        c.drawBitmap(this.backgroundBitmap, 0.0f, 0.0f, null);
        c.drawBitmap(this.buffer, 0.0f, 0.0f, null);
    }

    /**
     * Pans by distance screen pixels converted to unzoomed units; a positive distance moves
     * scrollOffset left. Positive moves are refused at offset 0, and other moves once endIndex
     * equals endIndices[0]. The offset is then clamped, and zoomBy(0, -1) recomputes zoomed
     * positions without changing zoom, because focusX is not 0. Returns true only while zoomed in.
     */
    public boolean scrollBy(float distance) {
        float dx = distance * this.invZoom;
        float newOffset = this.scrollOffset - dx;
        if (dx > 0.0f) {
            if (this.scrollOffset == 0.0f) {
                return false;
            }
        } else if (this.endIndex == this.endIndices[0]) {
            return false;
        }
        this.scrollOffset = newOffset < 0.0f ? 0.0f : (newOffset > this.graphWidth ? this.graphWidth : newOffset);
        return this.zoomBy(0, -1.0f);
    }

    /**
     * direction > 0 zooms in by 1.25 around focusX, direction < 0 zooms out by 0.8, and 0 with
     * focusX 0 resets zoom to 1 but keeps scrollOffset. Zoom-in is refused only once zoom is at
     * least 12, so one more step from 11.64 reaches about 14.55.
     */
    public boolean zoomBy(int direction, float focusX) {
        if (direction > 0) {
            if (this.zoom >= 12.0f) {
                return false;
            }
            this.clampScroll(focusX);
            this.zoom = (float)(this.zoom * 1.25);
        } else if (direction < 0) {
            // Zooming out is refused at 1.1 or below, which includes zoom 1.
            if (!(this.zoom > 1.1f)) {
                return false;
            }
            this.zoom = (float)(this.zoom * 0.8);
            // Below 1.2 the zoom snaps to 1; one step out from 1.25 gives 1.0 and snaps. This
            // indexes the tables by mode, so setMode must first have run with a non-negative mode.
            if (this.zoom < 1.2f) {
                this.zoom = 1.0f;
                this.invZoom = 1.0f;
                this.scrollOffset = this.graphWidth / 2.0f;
                this.startIndex = this.startIndices[this.mode];
                this.endIndex = this.endIndices[this.mode];
                return true;
            }
            this.clampScroll(focusX);
        } else if (focusX == 0.0f) {
            this.zoom = 1.0f;
            this.invZoom = 1.0f;
            this.startIndex = this.startIndices[this.mode];
            this.endIndex = this.endIndices[this.mode];
        }
        // Recomputes 23 screen line positions. startIndex becomes the first line at or right of 0,
        // and endIndex the one before the first line past graphWidth, or -1 if no line passes it.
        if (this.zoom > 1.0f) {
            int first = -1;
            int last = -1;
            for (int i = 0; i < this.stepPositions.length - 1; ++i) {
                this.zoomedPositions[i] = this.zoomX(this.stepPositions[i]);
                if (first == -1 && this.zoomedPositions[i] >= 0.0f) {
                    first = i;
                }
                if (last == -1 && this.zoomedPositions[i] > this.graphWidth) {
                    last = i - 1;
                }
            }
            this.startIndex = first;
            this.endIndex = last;
            // invZoom changes only here and on resets, so the clampScroll call above used the
            // previous zoom's inverse.
            this.invZoom = 1.0f / this.zoom;
            return true;
        }
        // Reached when zoom ends at 1 after a direction 0 call.
        return false;
    }

    /**
     * Copies the mode's full step range only when the mode changes, so a zoomed range survives a
     * redraw in the same mode.
     */
    public void setRange(int newMode) {
        if (newMode != this.mode) {
            this.startIndex = this.startIndices[newMode];
            this.endIndex = this.endIndices[newMode];
        }
    }

    /**
     * Empties the three point lists; the drawn buffer stays as it is until the next setMode.
     */
    public void clearData() {
        this.ratios.clear();
        this.values.clear();
        this.secondValues.clear();
    }
}
