/*
 * A SurfaceView that shows a heart rate and, in the full layout, a regularity value with a marker
 * over a bar. initialize draws the static top strip (title, bar and end labels) into
 * backgroundBitmap once and loads the icons. drawContent draws the numbers, dividers, labels and
 * marker into overlayBitmap, and onDraw stacks both layers through bufferBitmap. The full layout
 * is used when AppSettings.showFetreg is set or the profile is not in baby mode. Otherwise a
 * compact layout shows only the rate, raised 100 scaled units, with an icon beneath it. initialize
 * must run before any drawing call.
 */
package com.fenvebex.skeepermozart.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.monitor.MeasureController;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.util.AppSettings;

public class CVBpmReg extends SurfaceView implements SurfaceHolder.Callback {
    Canvas bufferCanvas;
    Bitmap bufferBitmap;
    Bitmap statBitmap;
    Canvas overlayCanvas;
    Bitmap overlayBitmap;
    Bitmap backgroundBitmap = null;
    Paint textPaint;
    Paint linePaint;
    String leftLabel;
    String rightLabel;
    private float width;
    private int currentBpm;
    private int selectedValue;
    private float labelY;
    private float height;
    /**
     * Fixed when the view is constructed, from the scale factor current at that time.
     */
    private final float textSize = 180.0f * UiConstants.scaleY;
    Bitmap[] iconBitmaps = new Bitmap[3];
    private boolean valueHidden;
    private boolean showBpm = true;
    public SurfaceHolder holder;

    /**
     * Draws a square icon 213 scaled units wide near the bottom of the overlay, decoding
     * resourceId on each call. The icon is centred at 0.75 of the width for profile types 2 and 3,
     * and at 0.85 otherwise.
     */
    public void drawIcon(int resourceId) {
        Bitmap icon;
        float iconX;
        if (BabyProfile.current.type == 2 || BabyProfile.current.type == 3) {
            iconX = ((1.5f * this.width) - (213.0f * UiConstants.scaleY)) * 0.5f;
        } else {
            iconX = (0.85f * this.width) - (0.5f * (213.0f * UiConstants.scaleY));
        }
        Bitmap tmp = BitmapFactory.decodeResource(getResources(), resourceId);
        icon = Bitmap.createScaledBitmap(tmp, (int) (213.0f * UiConstants.scaleY), (int) (213.0f * UiConstants.scaleY), true);
        float iconY = this.height - (230.0f * UiConstants.scaleY);
        // In the compact layout the icon moves up 100 scaled units, matching the raised text in
        // drawContent.
        if (!(AppSettings.showFetreg || !BabyProfile.isBabyMode())) {
            iconY -= 100.0f * UiConstants.scaleY;
        }
        this.overlayCanvas.drawBitmap(icon, iconX, iconY, null);
        postInvalidate();
    }

    public void drawContent(int heartRate, int regularity) {
        // false selects the compact layout: no regularity value, an icon below the rate
        boolean fullLayout = AppSettings.showFetreg || !BabyProfile.isBabyMode();
        // A heart rate of 0 or more is stored, and a negative one keeps the old rate. In the
        // compact layout, which has nothing else to update, a negative rate returns at once, and
        // each new rate clears the whole overlay.
        if (heartRate >= 0) {
            this.currentBpm = heartRate;
            if (!fullLayout) {
                overlayBitmap.eraseColor(16777215);
            }
        } else if (!fullLayout) {
            return;
        }
        boolean updated = false;
        // A regularity of 0 or more is stored and unhides the value. Only a changed value clears
        // the overlay and sets updated, so the marker is redrawn only when it moves.
        if (fullLayout && regularity >= 0) {
            if (regularity != selectedValue) {
                updated = true;
                overlayBitmap.eraseColor(0x00FFFFFF);
            }
            selectedValue = regularity;
            valueHidden = false;
        }
        // The white fill below y = 180 scaled wipes the old numbers and labels but keeps the
        // marker row above it.
        overlayCanvas.drawRect(0, 180 * UiConstants.scaleY, width, height, linePaint);

        String bpmText = Integer.toString(currentBpm);
        float lineTop = 290 * UiConstants.scaleY;
        float lineBottom = 400 * UiConstants.scaleY;
        // The size is reset on each call because the percent sign and the labels leave the shared
        // paint at 48 scaled units.
        textPaint.setTextSize(textSize);
        float bpmWidth = textPaint.measureText(bpmText);

        int style;
        float bpmOffset;
        float offset;

        int mode;
        // There are three layouts. With showBpm, the rate is centred in the left half and the
        // regularity at 0.75 of the width, split by one divider. Without it, profile types 2 and 3
        // keep one divider but show no regularity (offset 0). Other types centre the rate in the
        // left 30% and the regularity at mid width, between two dividers.
        if (this.showBpm) {
            bpmOffset = 0.5f * ((width * 0.5f) - bpmWidth);
            offset = 0.75f * width;
            style = 2;
            mode = 0;
        } else if (BabyProfile.current.type == 2 || BabyProfile.current.type == 3) {
            bpmOffset = 0.5f * ((width * 0.5f) - bpmWidth);
            offset = 0.0f;
            style = 2;
            mode = 1;
        } else {
            bpmOffset = 0.5f * ((width * 0.3f) - bpmWidth);
            style = 3;
            offset = 0.5f * width;
            mode = 1;
        }
        // The dividers are drawn with the text paint in a fixed gray, at the stroke width of 1 set
        // by initialize, before the colour changes for the rate.
        textPaint.setColor(Color.argb(255, 114, 114, 114));
        if (style == 2) {
            float lineX = 0.5f * width;
            if (!fullLayout) {
                lineTop -= 100 * UiConstants.scaleY;
                lineBottom -= 100 * UiConstants.scaleY;
            }
            overlayCanvas.drawLine(lineX, lineTop, lineX, lineBottom, textPaint);
        } else {
            float leftLineX = 0.3f * width;
            float rightLineX = 0.7f * width;
            overlayCanvas.drawLine(leftLineX, lineTop, leftLineX, lineBottom, textPaint);
            overlayCanvas.drawLine(rightLineX, lineTop, rightLineX, lineBottom, textPaint);
        }
        float bpmY = labelY;

        int color = MeasureController.colorForIndex(currentBpm);
        if (textPaint.getColor() != color) {
            textPaint.setColor(color);
        }

        if (!fullLayout) {
            bpmY -= 100 * UiConstants.scaleY;
        }
        overlayCanvas.drawText(bpmText, bpmOffset, bpmY, textPaint);

        if (fullLayout) {
            // The marker is drawn only when the value changed on this call. Its image is picked by
            // profile type minus one, clamped at 0.
            if (updated && !valueHidden && selectedValue >= 0) {
                int idx = BabyProfile.current.type - 1;
                if (idx < 0) {
                    idx = 0;
                }
                // Marker x grows by 9.03 unscaled units per point before scaling; a value of 50
                // gives 9.03 × 50 − 98 = 353.5.
                float iconX = 9.03f * selectedValue - 98;
                overlayCanvas.drawBitmap(iconBitmaps[idx], iconX * UiConstants.scaleX, 65 * UiConstants.scaleY, null);
            }
            if (offset > 0) {
                String regularityText;
                float regularityWidth;
                float regularityX;
                int showPercent = 1;
                // Without showBpm the stored value is always shown. With it, a hidden or negative
                // value shows -- and no percent sign.
                if (!this.showBpm || (!valueHidden && selectedValue >= 0)) {
                    regularityText = Integer.toString(selectedValue);
                } else {
                    regularityText = "--";
                    showPercent = 0;
                }

                regularityWidth = textPaint.measureText(regularityText);
                regularityX = offset - 0.5f * regularityWidth;
                int breathColor = MeasureController.colorForValue(selectedValue);
                if (textPaint.getColor() != breathColor) {
                    textPaint.setColor(breathColor);
                }
                overlayCanvas.drawText(regularityText, regularityX, labelY, textPaint);
                // The percent sign sits right after the number, smaller and in dark gray.
                if (showPercent != 0) {
                    textPaint.setColor(AppSettings.COLOR_DARK_GRAY);
                    textPaint.setTextSize(48 * UiConstants.scaleY);
                    overlayCanvas.drawText("%", regularityWidth + regularityX, labelY, textPaint);
                }
            }
        }

        // Labels are drawn in gray at 48 scaled units, and the left one is centred under the rate.
        // The right one is centred on the regularity column. It is left out when that column is
        // absent (rightLabelX 0) or in the compact layout.
        int labelColor = AppSettings.COLOR_GRAY;
        if (textPaint.getColor() != labelColor) {
            textPaint.setColor(labelColor);
        }
        textPaint.setTextSize(48 * UiConstants.scaleY);
        bpmText = leftLabel;
        float widthOf = textPaint.measureText(bpmText);
        float xLabel;
        float rightLabelX;
        if (style == 2) {
            xLabel = (width * 0.5f - widthOf) * 0.5f;
            rightLabelX = mode == 0 ? 0.75f * width : 0.0f;
        } else {
            xLabel = 0.5f * (width * 0.3f - widthOf);
            rightLabelX = 0.5f * width;
        }

        float labelBaseline = height - 4;
        if (!fullLayout) {
            labelBaseline -= 100 * UiConstants.scaleY;
        }
        overlayCanvas.drawText(leftLabel, xLabel, labelBaseline, textPaint);
        if (fullLayout && rightLabelX > 0.0f) {
            overlayCanvas.drawText(rightLabel, rightLabelX - 0.5f * textPaint.measureText(rightLabel), labelBaseline, textPaint);
        }
        // Without showBpm, a stat icon is drawn 80 scaled units in from the bottom-right corner.
        if (!this.showBpm) {
            overlayCanvas.drawBitmap(statBitmap, this.width - (80 * UiConstants.scaleX), this.height - (80 * UiConstants.scaleY), null);
        }
        // The compact layout redraws through drawIcon, which posts the invalidate itself. The icon
        // comes from HistoryRecord.iconForWeight for a positive rate, and is a fixed drawable
        // otherwise.
        if (fullLayout) {
            postInvalidate();
        } else if (currentBpm > 0) {
            drawIcon(HistoryRecord.iconForWeight(currentBpm));
        } else {
            drawIcon(R.drawable.regularity_icon_baby_03);
        }
    }

    /**
     * Sizes and labels are reset on every call. The bitmaps, paints, icons and static top strip
     * are made only on the first call.
     */
    public void initialize(int viewWidth, int viewHeight, String left, String right) {
        width = (float) viewWidth;
        height = (float) viewHeight;
        currentBpm = 0;
        // With selectedValue at 101, any first regularity other than 101 counts as changed and
        // draws the marker.
        selectedValue = 101;
        labelY = ((float) viewHeight) - (74.0f * UiConstants.scaleY);
        leftLabel = left;
        rightLabel = right;
        if (backgroundBitmap == null) {
            // The background covers only the top 200 scaled units. onDraw lays it into the buffer
            // first, then puts the full-height overlay on top.
            backgroundBitmap = Bitmap.createBitmap(viewWidth, (int) (UiConstants.scaleY * 200.0f), Bitmap.Config.ARGB_8888);
            overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            bufferBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas bpmCanvas = new Canvas(backgroundBitmap);
            overlayCanvas = new Canvas(overlayBitmap);
            bufferCanvas = new Canvas(bufferBitmap);
            bpmCanvas.drawColor(Color.WHITE);
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textPaint.setColor(AppSettings.COLOR_GRAY);
            linePaint = new Paint();
            linePaint.setColor(Color.WHITE);
            Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.regularity_icon_general);
            iconBitmaps[0] = Bitmap.createScaledBitmap(tmp, (int) (UiConstants.scaleX * 281.0f), (int) (UiConstants.scaleY * 62.0f), true);

            tmp = BitmapFactory.decodeResource(getResources(), R.drawable.regularity_icon_baby);
            iconBitmaps[1] = Bitmap.createScaledBitmap(tmp, (int) (UiConstants.scaleX * 281.0f), (int) (UiConstants.scaleY * 62.0f), true);

            tmp = BitmapFactory.decodeResource(getResources(), R.drawable.regularity_icon_animal);
            iconBitmaps[2] = Bitmap.createScaledBitmap(tmp, (int) (UiConstants.scaleX * 281.0f), (int) (UiConstants.scaleY * 62.0f), true);

            // The title, regularity bar and end labels appear only in the full layout. The right
            // end label is right-aligned to x = 960 scaled.
            if (AppSettings.showFetreg || !BabyProfile.isBabyMode()) {
                textPaint.setTextSize(UiConstants.scaleY * 56.0f);
                bpmCanvas.drawText(right, 0.0f, UiConstants.scaleY * 48.0f, textPaint);
                tmp = BitmapFactory.decodeResource(getResources(), R.drawable.regularity_bar);
                bpmCanvas.drawBitmap(
                        Bitmap.createScaledBitmap(tmp, (int) (960 * UiConstants.scaleX), (int) (UiConstants.scaleY * 22), true),
                        10 * UiConstants.scaleX,
                        84 * UiConstants.scaleY,
                        null);

                bpmCanvas.drawText(MainView.mainActivity.getResources().getString(R.string.measure_0persent), UiConstants.scaleX * 10.0f, UiConstants.scaleY * 180.0f,
                        textPaint);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                bpmCanvas.drawText(
                        MainView.mainActivity.getResources().getString(R.string.measure_100persent),
                        960 * UiConstants.scaleX,
                        UiConstants.scaleY * 180.0f,
                        textPaint);
            }
            // Alignment is set back to left because drawContent places its measured text assuming
            // left alignment.
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setStrokeWidth(1.0f);
            tmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_stat);
            statBitmap = Bitmap.createScaledBitmap(tmp, (int) (80 * UiConstants.scaleX), (int) (UiConstants.scaleY * 80), true);
        }
    }

    public CVBpmReg(Context context) {
        super(context);
    }

    /**
     * This constructor registers the surface callback, through which surfaceCreated lets onDraw
     * run.
     */
    public CVBpmReg(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
    }

    public CVBpmReg(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Switching layouts resets selectedValue to 101, so the next regularity redraws the marker.
     */
    public void setShowBpm(boolean showBpm) {
        this.showBpm = showBpm;
        this.selectedValue = 101;
    }

    /**
     * A hidden value shows as -- when showBpm is on and blocks the marker. The next regularity of
     * 0 or more clears the flag.
     */
    public void setValueHidden(boolean hidden) {
        this.valueHidden = hidden;
    }

    /**
     * The two layers are composed into bufferBitmap, which is then copied to the screen. Any
     * exception, such as missing bitmaps before initialize, skips the frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            bufferCanvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, null);
            bufferCanvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, null);
            canvas.drawBitmap(bufferBitmap, 0.0f, 0.0f, null);
        } catch (Exception e) {
        }
        super.onDraw(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        setWillNotDraw(false);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
