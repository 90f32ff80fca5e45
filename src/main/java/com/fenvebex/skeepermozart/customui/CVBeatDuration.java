/*
 * A SurfaceView that shows two numbers beside fixed labels: a count on the left and a time in m:ss
 * form on the right. initialize draws a white background and both labels once into a background
 * bitmap, and records where each number's area starts and ends. drawDurations then repaints one or
 * both areas of a separate overlay bitmap and requests a redraw. onDraw stacks the overlay on the
 * background. initialize must run before drawDurations, because the overlay canvas and paints are
 * created there.
 */
package com.fenvebex.skeepermozart.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.util.AppSettings;

public class CVBeatDuration extends SurfaceView implements SurfaceHolder.Callback {
    Canvas bufferCanvas;
    Bitmap bufferBitmap;
    Canvas overlayCanvas;
    Bitmap overlay;
    Bitmap background = null;
    Paint textPaint;
    Paint rectPaint;
    private float leftTextEnd;
    private float leftRectEnd;
    private float rightTextStart;
    private float rightRectEnd;
    private float rectTop;
    private float baselineY;
    public String suffix;
    SurfaceHolder holder;

    /**
     * A negative argument leaves that side unchanged, so callers can update either number alone.
     * Each side first fills its area with white to wipe the old digits, then draws the new text on
     * the shared baseline. The fill reaches one pixel below the baseline.
     */
    public void drawDurations(int count, int seconds) {
        if (count >= 0) {
            String text = Integer.toString(count);
            overlayCanvas.drawRect(leftTextEnd, rectTop, leftRectEnd, baselineY + 1.0f, rectPaint);
            overlayCanvas.drawText(text, leftTextEnd, baselineY, textPaint);
        }
        if (seconds >= 0) {
            String text;
            // Seconds of 60 or more are capped at 1:00, and 7 becomes 0:07 through %02d. A count
            // of -2 appends suffix to the time and leaves the left side untouched.
            if (seconds >= 60) {
                text = "1:00";
            } else {
                text = String.format("0:%02d", seconds);
            }
            if (count == -2) {
                text = text + suffix;
            }
            overlayCanvas.drawRect(rightTextStart, rectTop, rightRectEnd, baselineY + 1.0f, rectPaint);
            overlayCanvas.drawText(text, rightTextStart, baselineY, textPaint);
        }
        postInvalidate();
    }

    /**
     * The baseline and the top of the number areas are recomputed on every call. The bitmaps,
     * paints, labels and area bounds are made only on the first call, so later calls with other
     * sizes or labels keep the first ones.
     */
    public void initialize(int viewWidth, int viewHeight, String leftLabel, String rightLabel) {
        baselineY = UiConstants.scaleY * 112.0f;
        rectTop = baselineY - (UiConstants.scaleY * 80.0f);
        if (background == null) {
            background = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            overlay = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            bufferBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas backgroundCanvas = new Canvas(background);
            overlayCanvas = new Canvas(overlay);
            bufferCanvas = new Canvas(bufferBitmap);
            backgroundCanvas.drawColor(Color.WHITE);
            textPaint = new Paint();
            rectPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textPaint.setTextSize(46.0f * UiConstants.scaleY);
            textPaint.setColor(AppSettings.COLOR_GRAY);
            rectPaint.setColor(Color.WHITE);
            backgroundCanvas.drawText(leftLabel, 0.0f, UiConstants.scaleY * 102.0f, textPaint);
            // The left number starts where the left label ends, and its area extends 130 scaled
            // units past that point.
            leftTextEnd = textPaint.measureText(leftLabel);
            leftRectEnd = leftTextEnd + (130.0f * UiConstants.scaleX);
            backgroundCanvas.drawText(rightLabel, UiConstants.scaleX * 275.0f, UiConstants.scaleY * 102.0f, textPaint);
            // The right label starts at x = 275 scaled units, its number starts right after the
            // label, and its area runs to the view's right edge.
            rightTextStart = (UiConstants.scaleX * 275.0f) + textPaint.measureText(rightLabel);
            rightRectEnd = (float) viewWidth;
            // The paint then switches to the larger, darker style that drawDurations uses for the
            // numbers.
            textPaint.setTextSize(UiConstants.scaleY * 80.0f);
            textPaint.setColor(AppSettings.COLOR_DARK_GRAY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception during drawing, such as a bitmap that is still null because initialize has
        // not run, is swallowed and the frame is skipped.
        try {
            canvas.drawBitmap(background, 0.0f, 0.0f, null);
            canvas.drawBitmap(overlay, 0.0f, 0.0f, null);
        } catch (Exception e) {
        }
        super.onDraw(canvas);
    }

    public CVBeatDuration(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
    }

    public CVBeatDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        // Every constructor registers the callback that enables onDraw.
        holder.addCallback(this);
    }

    public CVBeatDuration(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
    }

    /**
     * SurfaceView skips onDraw by default. Clearing the will-not-draw flag here lets
     * postInvalidate reach onDraw.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        setWillNotDraw(false);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
