/*
 * Paints one heart-rate measurement into three off-screen tab bitmaps: tabCanvases[0] holds a
 * written diagnosis, tabCanvases[1] a statistics table and tabCanvases[2] a scrollable history
 * graph of BPM and regularity, and each CVResAnalysis in graphViews is shown for its index. All
 * state is static and shared, so calls must come in order: bindViews wires views and sets
 * resources, setupLayout sizes and allocates the bitmaps and paints, then showMeasurement resets
 * the filters and calls renderResult. renderResult loads matching records through ResultDao, finds
 * the record for conditionKey, paints the graph tab, then runs drawStatsTab and drawDiagTab and
 * invalidates the views. Condition buttons rebuild a SQL filter fragment and re-render, while
 * onScroll and drawHistory redraw the history columns shifted by the drag offset. One textPaint
 * serves every step, so each step sets its own color, size, stroke and path effect first.
 */
package com.fenvebex.skeepermozart.customui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.monitor.MeasureController;
import com.fenvebex.skeepermozart.database.ResultDao;
import com.fenvebex.skeepermozart.ui.GuideResources;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Every member is static, so the panel keeps a single shared state; the listener and runnable
 * objects below are attached to views in bindViews or posted on the handlers.
 */
public class ResultAnalysisPanel
{
    /**
     * Record index the fly animation starts from; startScroll copies matchIndex into it.
     */
    static int flyIndex;
    /**
     * Reveal positions for the two graphs: startScroll sets both to graphHeight, and onScroll
     * resets both to -1 when it runs outside scroll mode.
     */
    static float bpmRevealY;
    static float regularityRevealY;
    /**
     * Zero means the history is at rest; startScroll anchors it at startX only when it is zero,
     * and onScroll sets it back to zero outside scroll mode.
     */
    static float scrollOffset;
    static float bpmTargetY;
    static float regularityTargetY;
    /**
     * Index of the record in the rightmost drawn column, written by drawHistory and read by
     * onScroll to refuse drags past either end of records.
     */
    static int selectedIndex;
    /**
     * Index in records of the record matching conditionKey; -1 keeps drawHistory and the overlay
     * from drawing anything.
     */
    static int matchIndex;
    /**
     * Drag offset in pixels accumulated by onScroll and added to startX in drawHistory; zero means
     * the history sits at its anchor and the overlay may be shown.
     */
    static float scrollDistance;
    /**
     * Next slot of the scrollHistory ring buffer; it wraps to zero after the last slot.
     */
    static int sampleIndex;
    static float scrollPosY;
    /**
     * Zeroed by onScroll whenever a drag is refused at the first or last record.
     */
    static float pendingScroll;

    private static Activity activity;

    /**
     * Text of the form "date  time, condition : name" built by renderResult; drawStatsTab prints
     * it whole and drawDiagTab splits it at the comma.
     */
    private static String chartTitle;
    /**
     * Index into bpmStateIcons for the BPM state: 0 for normal, 2 for slow and 3 for fast.
     * renderResult sets it before drawing the overlay.
     */
    private static int bpmStateIndex;
    /**
     * Index into bpmStateIcons for regularity: 0 when regular, 1 when irregular.
     */
    private static int regularityStateIndex;
    /**
     * SQL condition fragment from buildConditionFilter, appended to where clauses; empty when no
     * condition filter applies.
     */
    private static String conditionFilter;
    /**
     * Date followed directly by time of the record to highlight; null or empty selects record 0.
     */
    private static String conditionKey;

    private static String observeHint;


    static float viewWidth;
    /**
     * Height of the graph area: the layout height minus 146 units scaled by scaleY.
     */
    private static float viewHeight;
    /**
     * Height of each of the two graphs; it is also the bottom clamp chartMaxY for bpmToY and
     * regularityToY.
     */
    static float graphHeight;
    /**
     * Width available for history columns: viewWidth minus 130 scaled units.
     */
    private static float graphWidth;
    /**
     * Top of the BPM graph inside each tab bitmap; like regularGraphTop it is set once, on the
     * first setupLayout call.
     */
    static float bpmGraphTop;
    static float regularGraphTop;
    private static float graphLeft;
    private static float graphRight;
    /**
     * valueMin and chartMaxY bound every Y from bpmToY and regularityToY, so points outside the
     * charted ranges stick to an edge.
     */
    private static float valueMin;
    private static float chartMaxY;
    /**
     * Linear maps from a value to a Y offset inside a graph, y = scale * value + offset, computed
     * in setupLayout so BPM 40..100 and regularity 60..100 span the graph from bottom to top.
     */
    private static float bpmScale;
    private static float bpmOffset;
    private static float regularityScale;
    private static float regularityOffset;

    /**
     * Number of whole history columns that fit in graphWidth; it drives the scroll limits and the
     * scale bar range.
     */
    private static int visibleCount;
    /**
     * X inside the history bitmaps of the column drawn for selectedIndex when the history is at
     * rest.
     */
    private static float startX;

    static float lastTouchX;

    private static Resources resources;
    static Canvas fullCanvas;
    static Canvas bpmCanvas;
    static Canvas regularCanvas;
    static Canvas headerCanvas;
    static Canvas labelCanvas;
    static Canvas overlayCanvas;
    static RelativeLayout analysisLayout;
    static Paint textPaint;
    static Paint clearPaint;
    static int[] gridValues;
    static int[] normalBpmRange;
    static int[] ageBpmRange;
    /**
     * -1 until the first selectTab, which then skips hiding a previous tab.
     */
    static int selectedTab = -1;
    /**
     * One tab label per entry of reservationSelectIds, filled in bindViews and toggled by
     * selectTab.
     */
    private static TextView[] tabViews = new TextView[UiConstants.reservationSelectIds.length];
    /**
     * Indexed by the index field each CVResAnalysis gets in bindViews: 0 for the diagnosis view, 1
     * for statistics and 2 for the graph.
     */
    static CVResAnalysis[] graphViews = new CVResAnalysis[3];
    static Bitmap fullBitmap = null;
    static Bitmap bpmBitmap = null;
    static Bitmap regularBitmap = null;
    static Bitmap headerBitmap = null;
    /**
     * Four state icons decoded in setupLayout; BPM uses slots 0, 2 and 3 and regularity slots 0
     * and 1.
     */
    static Bitmap[] bpmStateIcons = new Bitmap[4];
    /**
     * Per state color index, the highlighted and plain history dots; setupLayout loads them in
     * pairs from analysisDotIcons.
     */
    static Bitmap[] selectedDots = new Bitmap[3];
    static Bitmap[] dots = new Bitmap[selectedDots.length];
    static Bitmap labelBitmap = null;
    static Bitmap overlayBitmap = null;
    static Bitmap[] tabBitmaps = new Bitmap[3];
    static Canvas[] tabCanvases = new Canvas[3];
    /**
     * While true, slideOut does nothing.
     */
    public static boolean animating = false;

    /**
     * Height of the date label strip drawn from headerBitmap just above the regularity graph.
     */
    static final float headerHeight = 80.0F * UiConstants.scaleY;

    /**
     * Left edge where the history bitmaps are placed in the graph tab, the same 120 scaled units
     * as graphLeft.
     */
    static final float bitmapLeft = 120.0F * UiConstants.scaleX;
    /**
     * Width of overlayBitmap and of each state icon; the overlay is placed at the right edge of
     * the tab, at viewWidth minus this width.
     */
    static final float overlayWidthStatic = 118.0F * UiConstants.scaleY;
    /**
     * Horizontal step between history columns; drawHistory moves one column per record.
     */
    static final float columnWidth = 78.0F * UiConstants.scaleX;
    /**
     * Width of a history dot, used to center the overlay marker line on the newest column.
     */
    static final float selectorWidth = 70.0F * UiConstants.scaleX;

    /**
     * Dash pattern for gridlines: 18 pixels drawn, 6 skipped, starting one pixel into the pattern.
     */
    static DashPathEffect dashEffect = new DashPathEffect(new float[]{18.0F, 6.0F},1.0F);
    private static float[] tempValues = new float[4];
    /**
     * Records loaded by renderResult with the current condition filter; when null, drawHistory
     * draws no dots and drawDiagTab finds no recent values.
     */
    static HistoryRecord[] records = null;
    static boolean needsRefresh = false;
    private static ImageButton[] conditionButtons = new ImageButton[UiConstants.reservationConditionButtonIds.length];
    /**
     * Bit i set means condition button i is selected and included in the filter; 255 means all are
     * selected and gives no filter. It stays -1 until showMeasurement sets it.
     */
    private static int conditionMask = -1;

    /**
     * Handler on which startScroll posts flyAnimTask.
     */
    static Handler mainHandler = new Handler();

    public static boolean scrollMode = false;

    static Rect dirtyRect = new Rect();

    static Rect tempRect = new Rect();
    /**
     * Ring buffer of the last three drag distances seen by onScroll.
     */
    static float[] scrollHistory = new float[3];

    /**
     * Carries scrollTask; selectTab and onConditionClick remove its pending posts when the graph
     * tab is involved.
     */
    static Handler scrollHandler = new Handler();

    private static final Typeface lightFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private static final Typeface boldFont = Typeface.create("sans-serif", Typeface.BOLD);
    /**
     * Colors indexed by the state values from MeasureController; renderResult treats colors[0] as
     * the normal state, and getBpmColor uses colors[2] for the extreme levels.
     */
    public static final int[] colors = { 0xffc0dd76, 0xff87d4e4, 0xfff6acab };
    static ScaleBar scaleBar = new ScaleBar();
    static View.OnLongClickListener conditionLongClickListener = new LongClickHandler();
    static View.OnClickListener clickListener = new ClickHandler();
    static View.OnTouchListener touchListener = new TouchHandler();

    static Runnable scrollTask = new ScrollTask();
    static Runnable flyAnimTask = new FlyAnimTask();

    /**
     * Returns the left padding that centers text in width, using textPaint's current size and
     * typeface, or 0 when the text is wider. A width of zero or less falls back to viewWidth.
     * Example: width 148 and a text 48 wide give 50.
     */
    private static float centerTextOffset(float width, String text)
    {
        if (width <= 0.0F) width = viewWidth;

        float textWidth = textPaint.measureText(text);
        return textWidth > width ? 0.0F : 0.5F * (width - textWidth);
    }

    /**
     * Needs at least ten values. It compares each value with the next, values[i] minus
     * values[i+1], for nine pairs, sums the net and absolute change and counts positive and
     * negative steps, then picks a trend sentence and appends advice chosen from the level of the
     * average. The result reads "trend,/advice", and drawDiagTab splits it at the slash into two
     * lines.
     */
    private static String buildAnalysisText(int[] values, boolean isBpm)
    {
        int[] diffs = new int[10];
        int netChange = 0;
        int absChange = 0;
        int risingCount = 0;
        int fallingCount = 0;
        int trendScore = 0;

        int cycle;
        int sum = 0;
        // Example: for the ten values 70, 72, 71, 75, 75, 74, 76, 78, 77, 80 the diffs are -2, 1,
        // -4, 0, 1, -2, -2, 1, -3, so netChange is -10 (the first value minus the last), absChange
        // is 16, risingCount is 3 and fallingCount is 5.
        for (cycle = 0; cycle < 9; cycle++)
        {
            sum += values[cycle];

            diffs[cycle] = values[cycle] - values[cycle + 1];
            netChange += diffs[cycle];

            if (diffs[cycle] > 0)
            {
                risingCount++;
                absChange += diffs[cycle];
            }
            else if (diffs[cycle] < 0)
            {
                fallingCount++;
                absChange -= diffs[cycle];
            }

            // trendScore only looks at pairs 1 to 4, so it ranges from -4 to 4; it reaches 4 only
            // when diffs[0] to diffs[4] are all zero or positive, and -4 only when all are zero or
            // negative. Two zero diffs count upward because that branch is tested first. In the
            // example the pairs give a single step down, so trendScore ends at -1.
            if (cycle > 0 && cycle < 5)
            {
                if (diffs[cycle] >= 0 && diffs[cycle - 1] >= 0)
                {
                    if (trendScore >= 0) trendScore++;
                }
                else if (diffs[cycle] <= 0 && diffs[cycle - 1] <= 0)
                {
                    if (trendScore <= 0) trendScore--;
                }
            }
        }

        // cycle is 9 after the loop, so this adds the tenth value and divides by ten; the example
        // averages 748 / 10 = 74.8.
        float average = (float)(sum + values[cycle]) / (float)(cycle + 1);

        int trendDirection;
        String trendText;
        // A steady run in the first five diffs wins first; otherwise a net change within ±4 is
        // judged by absChange, and a larger net change by comparing the step counts. In the
        // example trendScore is -1 and netChange -10, so the last branch runs and, with
        // fallingCount 5 above risingCount 3, picks diag1_tend_dec with trendDirection -1.
        if (trendScore >= 4)
        {
            trendText = netChange > 0 ? resources.getString(R.string.diag1_increasing) : resources.getString(R.string.diag1_start_increase);
            trendDirection = 1;
        }
        else if (trendScore <= -4)
        {
            trendText = netChange < 0 ? resources.getString(R.string.diag1_decreasing) : resources.getString(R.string.diag1_start_decreasing);
            trendDirection = -1;
        }
        else if (-4 <= netChange && netChange <= 4)
        {
            trendText = absChange < 30 ? resources.getString(R.string.diag1_stable) : resources.getString(R.string.diag1_not_stable);
            trendDirection = 0;
        }
        else if (netChange > 4)
        {
            trendText = risingCount > fallingCount ? resources.getString(R.string.diag1_tend_inc) : resources.getString(R.string.diag1_tend_ns_inc);
            trendDirection = 1;
        }
        else
        {
            trendText = risingCount < fallingCount ? resources.getString(R.string.diag1_tend_dec) : resources.getString(R.string.diag1_tend_ns_dec);
            trendDirection = -1;
        }

        // The slash after the comma is the point where drawDiagTab splits the text.
        String result = trendText + ",/";
        if (isBpm)
        {
            // cycle now holds the level of the average cut to an int: -1 below ageBpmRange[0],
            // otherwise the index of the highest threshold reached.
            cycle = getBpmLevel((int)average);
            // Below the lowest threshold, trendDirection -1 picks diag2_becareful_more and +1
            // picks diag2_healthing; level 6 mirrors this with the signs swapped.
            if (cycle < 0)
            {
                if (trendDirection == 0)
                {
                    result += resources.getString(R.string.diag2_becareful);
                }
                else if (trendDirection < 0)
                {
                    result += resources.getString(R.string.diag2_becareful_more);
                }
                else
                {
                    result += resources.getString(R.string.diag2_healthing);
                }
            }
            else if (cycle >= 4)
            {
                if (cycle == 6)
                {
                    if (trendDirection == 0)
                    {
                        result += resources.getString(R.string.diag2_becareful);
                    }
                    else if (trendDirection > 0)
                    {
                        result += resources.getString(R.string.diag2_becareful_more);
                    }
                    else
                    {
                        result += resources.getString(R.string.diag2_healthing);
                    }
                }
                else if (cycle == 5 && trendDirection > 0)
                {
                    result += resources.getString(R.string.diag2_tachycardia);
                }
                else
                {
                    result +=resources.getString(R.string.diag2_becareful);
                }
            }
            else
            {
                // Levels 0 to 3: level 0 with a negative direction gives the bradycardia text,
                // level 3 with a positive one the healthy-but-careful text, and the rest the
                // healthy text.
                if (cycle == 0 && trendDirection < 0)
                {
                    result += resources.getString(R.string.diag2_bradycardia);
                }
                else if (cycle == 3 && trendDirection > 0)
                {
                    result += resources.getString(R.string.diag2_healthy_careful);
                }
                else
                {
                    result += resources.getString(R.string.diag2_healthy);
                }
            }
        }
        else if (getRegularityLevel((int)average) == 0)
        {
            if (trendDirection < 0 && average < 90.0F)
            {
                result += resources.getString(R.string.diag2_healthy_careful);
            }
            else
            {
                result += resources.getString(R.string.diag2_healthy);
            }
        }
        else if (trendDirection <= 0)
        {
            result += resources.getString(R.string.diag2_becareful);
        }
        else
        {
            result += resources.getString(R.string.diag2_healthing);
        }

        return result;
    }
    /**
     * Handles a horizontal drag of distance pixels on the graph tab. Outside scrollMode any call
     * repaints the static graphs and resets the reveal and scroll state; in scrollMode a zero
     * distance is ignored, a drag past the first or last record is refused, and any other distance
     * is added to scrollDistance before the history is redrawn.
     */
    protected static void onScroll(float distance)
    {
        if (distance != 0.0F || !scrollMode)
        {
            Canvas canvas = tabCanvases[selectedTab];
            if (!scrollMode)
            {
                // -1 and zero put the reveal and anchor state back at rest, so the next
                // startScroll starts over from matchIndex.
                bpmRevealY = -1.0F;
                regularityRevealY = -1.0F;
                scrollOffset = 0.0F;

                // Clearing before drawing is needed because the history bitmaps are mostly
                // transparent, so drawing them over old pixels would leave earlier dots showing;
                // drawAxes then repaints the gridlines the clear removed.
                canvas.drawRect(bitmapLeft, bpmGraphTop, viewWidth, bpmGraphTop + graphHeight, clearPaint);
                canvas.drawRect(bitmapLeft, regularGraphTop, viewWidth, regularGraphTop + graphHeight, clearPaint);
                drawAxes();
                canvas.drawBitmap(bpmBitmap, bitmapLeft, bpmGraphTop, null);
                canvas.drawBitmap(regularBitmap, bitmapLeft, regularGraphTop, null);
            }
            else if (selectedIndex == 0 && distance < 0.0F)
            {
                pendingScroll = 0.0F;
            }
            else if (selectedIndex >= records.length - visibleCount && distance > 0.0F)
            {
                Log.d("SampleDev", "=:" + selectedIndex + ":" + records.length);
                pendingScroll = 0.0F;
            }
            else
            {
                // On the first move away from rest the overlay column at the right edge is erased,
                // since drawHistory paints the overlay only while scrollDistance is zero.
                if (scrollDistance == 0.0F)
                {
                    canvas.drawRect(viewWidth - overlayWidthStatic, 10.0F, viewWidth, bpmGraphTop, clearPaint);
                    canvas.drawRect(viewWidth - overlayWidthStatic, bpmGraphTop + graphHeight + 4.0F, viewWidth, regularGraphTop, clearPaint);
                }

                scrollDistance += distance;
                drawHistory();
                // The second clear reaches up by headerHeight so the old date labels above the
                // regularity graph are erased as well.
                canvas.drawRect(bitmapLeft, bpmGraphTop, viewWidth, bpmGraphTop + graphHeight, clearPaint);
                canvas.drawBitmap(bpmBitmap, bitmapLeft, bpmGraphTop, null);
                canvas.drawRect(bitmapLeft, regularGraphTop - headerHeight, viewWidth, regularGraphTop + graphHeight, clearPaint);

                textPaint.setColor(0xff898a9c);
                textPaint.setPathEffect(dashEffect);
                textPaint.setStrokeWidth(1.0F);
                float lineX = graphLeft - 2.0F;

                // Only the dashed gridlines are redrawn here; the colored axis segments at
                // graphLeft - 2 lie left of bitmapLeft and survive the clears.
                for (int i = 0; i < gridValues.length; i++)
                {
                    float y = bpmToY(gridValues[i]);
                    canvas.drawLine(lineX, bpmGraphTop + y, graphRight, bpmGraphTop + y, textPaint);
                }

                textPaint.setColor(0xff898a9c);
                textPaint.setPathEffect(dashEffect);
                textPaint.setStrokeWidth(1.0F);
                float y80 = regularityToY(80);
                canvas.drawLine(lineX, regularGraphTop + y80, graphRight, regularGraphTop + y80, textPaint);
                float y70 = regularityToY(70);
                canvas.drawLine(lineX, regularGraphTop + y70, graphRight, regularGraphTop + y70, textPaint);

                // Resetting the path effect keeps later text and lines drawn with textPaint solid.
                textPaint.setPathEffect(null);
                canvas.drawBitmap(regularBitmap, bitmapLeft, regularGraphTop, null);
                canvas.drawBitmap(headerBitmap, bitmapLeft, regularGraphTop - headerHeight, null);

                // The view shows the new pixels only after invalidate.
                graphViews[selectedTab].invalidate();
                // Keeps the last three distances; after slot 2 the index wraps to 0.
                scrollHistory[sampleIndex++] = distance;
                if (sampleIndex >= scrollHistory.length)
                {
                    sampleIndex = 0;
                }
            }
        }
    }
    /**
     * tabIndex must be 0 to 2, and bindViews must have filled tabViews and graphViews. Leaving tab
     * 2 removes pending scrollTask posts; the previous view is set GONE before the new one is
     * shown and faded in, and selecting the current tab again hides it and fades it back in.
     */
    protected static void selectTab(int tabIndex)
    {
        if (selectedTab >= 0)
        {
            if (selectedTab == 2)
            {
                scrollHandler.removeCallbacks(scrollTask);
            }
            tabViews[selectedTab].setSelected(false);

            graphViews[selectedTab].setVisibility(View.GONE);
        }

        selectedTab = tabIndex;
        tabViews[tabIndex].setSelected(true);
        graphViews[tabIndex].setVisibility(View.VISIBLE);

        fadeIn(graphViews[tabIndex]);
    }

    /**
     * Entry point for a new result: every condition button is selected again, mask 255 and an
     * empty filter load all records, and the scroll state returns to rest. conditionKey is the
     * date followed by the time of the record to mark. renderResult runs with the panel update
     * flag, so it also repaints labelBitmap and ends by selecting tab 0.
     */
    public static void showMeasurement(int heartRate, int regularity, String conditionKey)
    {
        conditionMask = 255;

        for (int i = 0; i < UiConstants.reservationConditionButtonIds.length; i++)
        {
            conditionButtons[i].setSelected(true);
        }

        ResultAnalysisPanel.conditionKey = conditionKey;

        conditionFilter = "";
        scrollMode = false;
        scrollOffset = 0.0F;
        scrollDistance = 0.0F;
        selectedIndex = 0;

        renderResult(heartRate, regularity, true);
    }
    /**
     * Geometry is recomputed on every call, but the bitmaps, canvases, paints, graph tops, value
     * maps and icons are created only on the first call, while fullBitmap is null; later calls
     * keep the first bitmap sizes. resources must already be set by bindViews, because the icons
     * are decoded here.
     */
    public static void setupLayout(int layoutWidth, int layoutHeight, String diagnosis1, String diagnosis2)
    {
        viewWidth = (float)layoutWidth;

        int graphAreaHeight = layoutHeight - (int)(146.0F * UiConstants.scaleY);
        viewHeight = (float)graphAreaHeight;
        graphHeight = 438.0F * UiConstants.scaleY;
        graphWidth = viewWidth - 130.0F * UiConstants.scaleX;
        // Example with scale 1 and viewWidth 1080: graphWidth is 950, visibleCount is 950 / 78 =
        // 12 columns, and startX is 950 - 79.17 * 0.5 - 35, about 875.4.
        visibleCount = (int)(graphWidth / columnWidth);
        startX = graphWidth - graphWidth / visibleCount * 0.5F - selectorWidth * 0.5F;
        scaleBar.maxValue = graphWidth;

        // fullBitmap doubles as the first-call flag for all the allocations below.
        if (fullBitmap == null)
        {
            bpmGraphTop = 73.0F * UiConstants.scaleY;
            regularGraphTop = 706.0F * UiConstants.scaleY;

            // fullBitmap holds the static base of the graph tab (white fill, axes and fixed
            // labels) and is copied into tab 2 at the start of each renderResult.
            fullBitmap = Bitmap.createBitmap(layoutWidth, graphAreaHeight, Bitmap.Config.ARGB_8888);
            fullCanvas = new Canvas(fullBitmap);

            // Each tab bitmap covers the whole graph area; getTabBitmap hands them out by index.
            for (int i = 0; i < 3; i++)
            {
                tabBitmaps[i] = Bitmap.createBitmap(layoutWidth, graphAreaHeight, Bitmap.Config.ARGB_8888);
                tabCanvases[i] = new Canvas(tabBitmaps[i]);
            }

            fullCanvas.drawColor(0xffffffff);
            bpmBitmap = Bitmap.createBitmap((int)ResultAnalysisPanel.graphWidth, (int)ResultAnalysisPanel.graphHeight, Bitmap.Config.ARGB_8888);
            regularBitmap = Bitmap.createBitmap((int)ResultAnalysisPanel.graphWidth, (int)ResultAnalysisPanel.graphHeight, Bitmap.Config.ARGB_8888);
            bpmCanvas = new Canvas(bpmBitmap);
            regularCanvas = new Canvas(regularBitmap);
            headerBitmap = Bitmap.createBitmap((int)ResultAnalysisPanel.graphWidth, (int)headerHeight, Bitmap.Config.ARGB_8888);
            headerCanvas = new Canvas(headerBitmap);
            labelBitmap = Bitmap.createBitmap((int)(950.0F * UiConstants.scaleX), (int)(245.0F * UiConstants.scaleY), Bitmap.Config.ARGB_8888);
            labelCanvas = new Canvas(labelBitmap);
            // The overlay is one column as tall as both graphs, so its marker line can span from
            // the top of the BPM graph to the bottom of the regularity graph.
            overlayBitmap = Bitmap.createBitmap((int)overlayWidthStatic, (int)(regularGraphTop + graphHeight), Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(lightFont);
            textPaint.setColor(AppSettings.COLOR_DARK_GRAY);
            clearPaint = new Paint();
            // CLEAR mode makes any shape drawn with this paint reset its pixels to transparent,
            // which is how regions are wiped before redrawing.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            clearPaint.setColor(0);
            clearPaint.setAntiAlias(true);
            tabBitmaps[0].eraseColor(0xffffffff);

            graphLeft = 120.0F * UiConstants.scaleX;
            graphRight = ResultAnalysisPanel.viewWidth;
            valueMin = 0.0F;
            chartMaxY = ResultAnalysisPanel.graphHeight;
            textPaint.setStrokeWidth(4.0F);
            textPaint.setTextSize(40.0F * UiConstants.scaleY);

            float lineX = graphLeft - 2.0F;
            float graphBottom = chartMaxY + bpmGraphTop;
            float topBottom = chartMaxY + regularGraphTop;

            textPaint.setColor(colors[2]);
            fullCanvas.drawLine(lineX, bpmGraphTop, lineX, graphBottom, textPaint);
            fullCanvas.drawLine(lineX, regularGraphTop, lineX, topBottom, textPaint);
            // These labels sit at the fixed ends of the value maps below: BPM 100 at the top and
            // 40 at the bottom, regularity 60 at the bottom; the regularity top label is drawn by
            // drawAxes.
            fullCanvas.drawText("100", 36.0F * UiConstants.scaleX, bpmGraphTop + 18.0F * UiConstants.scaleY, textPaint);
            fullCanvas.drawText("40", 58.0F * UiConstants.scaleX, 18.0F * UiConstants.scaleY + graphBottom, textPaint);
            fullCanvas.drawText("60", 58.0F * UiConstants.scaleX, 18.0F * UiConstants.scaleY + topBottom, textPaint);
            textPaint.setColor(0xff898a9c);

            float lineY = graphBottom + 1.0F;
            float topLineY = topBottom + 1.0F;
            fullCanvas.drawLine(graphLeft - 4.0F, lineY, graphRight, lineY, textPaint);
            fullCanvas.drawLine(graphLeft - 4.0F, topLineY, graphRight, topLineY, textPaint);

            // Each map sends the low value to the bottom and the high value to the top. Example
            // with graphHeight 438: bpmScale is -7.3 and bpmOffset 730, so BPM 70 maps to 219, the
            // middle; regularityScale is -10.95 and regularityOffset 1095, so regularity 80 maps
            // to 219 too.
            bpmScale = (valueMin - chartMaxY) / 60.0F;
            bpmOffset = chartMaxY - bpmScale * 40.0F;
            regularityScale = (valueMin - chartMaxY) / 40.0F;
            regularityOffset = chartMaxY - regularityScale * 60.0F;

            for (int i = 0; i < bpmStateIcons.length; i++)
            {
                Bitmap icon = BitmapFactory.decodeResource(resources, GuideResources.stateIcons[i]);
                // Icons are scaled to overlayWidthStatic wide and 104 scaled units tall.
                bpmStateIcons[i] = Bitmap.createScaledBitmap(icon, (int)overlayWidthStatic, (int)(104.0F * UiConstants.scaleY), true);
            }

            for (int i = 0; i < selectedDots.length; i++)
            {
                // analysisDotIcons holds pairs, the highlighted dot at the even index and the
                // plain dot at the odd one, for each state index 0 to 2.
                Bitmap dot = BitmapFactory.decodeResource(resources, GuideResources.analysisDotIcons[i * 2]);
                selectedDots[i] = Bitmap.createScaledBitmap(dot, (int)(70.0F * UiConstants.scaleY), (int)(474.0F * UiConstants.scaleY), true);
                dot = BitmapFactory.decodeResource(resources, GuideResources.analysisDotIcons[i * 2 + 1]);
                dots[i] = Bitmap.createScaledBitmap(dot, (int)(70.0F * UiConstants.scaleY), (int)(474.0F * UiConstants.scaleY), true);
            }
        }
    }

    /**
     * Repaints every tab for heartRate and regularity and reloads records with the current
     * conditionFilter. updateMeasurementPanel is true only from showMeasurement: it then also
     * repaints labelBitmap, the summary that drawStatsTab and drawDiagTab copy, and selects tab 0
     * at the end. From onConditionClick it is false, so labelBitmap keeps its earlier content and
     * the visible tab stays.
     */
    private static void renderResult(int heartRate, int regularity, boolean updateMeasurementPanel)
    {
        float labelYB = 200.0F * UiConstants.scaleY;
        Canvas tabCanvas = tabCanvases[2];
        // Tab 2 is rebuilt from scratch each time: white fill, then the static base from
        // fullBitmap, then the labels and axes on top.
        tabCanvas.drawColor(0xffffffff);
        tabCanvas.drawBitmap(fullBitmap, 0.0F, 0.0F, null);

        if (updateMeasurementPanel)
        {
            labelCanvas.drawColor(0xffffffff);
        }
        textPaint.setTextSize(72.0F * UiConstants.scaleY);
        textPaint.setColor(0xff4b4b4b);


        float labelX = 100.0F * UiConstants.scaleX;
        tabCanvas.drawText("BPM :", labelX, 608.0F * UiConstants.scaleY, textPaint);
        if (updateMeasurementPanel)
        {
            labelCanvas.drawText("BPM :", 0.0F, 100.0F * UiConstants.scaleY, textPaint);
        }

        tabCanvas.drawText("Regularity :", labelX, 1252.0F * UiConstants.scaleY, textPaint);
        if (updateMeasurementPanel)
        {
            labelCanvas.drawText("Regularity :", 0.0F, labelYB, textPaint);
        }

        textPaint.setTextSize(80.0F * UiConstants.scaleY);
        String heartRateText = Integer.toString(heartRate);

        tabCanvas.drawText(heartRateText, labelX + 195.0F * UiConstants.scaleX, 614.0F * UiConstants.scaleY, textPaint);
        if (updateMeasurementPanel)
        {
            labelCanvas.drawText(heartRateText, 195.0F * UiConstants.scaleX, 100.0F * UiConstants.scaleY, textPaint);
        }

        String regularityText = Integer.toString(regularity);
        tabCanvas.drawText(regularityText, labelX + 365.0F * UiConstants.scaleX, 1258.0F * UiConstants.scaleY, textPaint);
        if (updateMeasurementPanel)
        {
            labelCanvas.drawText(regularityText, 365.0F * UiConstants.scaleX, labelYB, textPaint);
        }

        // The percent sign follows the regularity number, measured at the 80-unit size before the
        // size drops to 38.
        float regularityTextWidth = textPaint.measureText(regularityText);
        float percentX = labelX + regularityTextWidth;
        textPaint.setTextSize(38.0F * UiConstants.scaleY);
        tabCanvas.drawText("%", percentX + 365.0F * UiConstants.scaleX, 1258.0F * UiConstants.scaleY, textPaint);
        if (updateMeasurementPanel)
        {
            labelCanvas.drawText("%", regularityTextWidth + 365.0F * UiConstants.scaleX, labelYB, textPaint);
        }

        textPaint.setTextSize(40.0F * UiConstants.scaleY);
        textPaint.setColor(0xff898a9c);
        // This builds "date  time" with "/" replaced by "." in the date, and ", condition :
        // name" is appended below. drawDiagTab splits it at commas into two lines, so the date
        // and time must not contain a comma.
        chartTitle = HistoryRecord.current.date.replace("/", ".");
        chartTitle = chartTitle + "  " + HistoryRecord.current.time;
        float percentY = percentX + 445.0F * UiConstants.scaleX;
        percentX += 280.0F * UiConstants.scaleX;
        tabCanvas.drawText(chartTitle, percentX, 575.0F * UiConstants.scaleY, textPaint);
        tabCanvas.drawText(chartTitle, percentY, 1219.0F * UiConstants.scaleY, textPaint);

        chartTitle = chartTitle + ", " + resources.getString(R.string.measure_result_condition);
        chartTitle = chartTitle + " : " + resources.getString(GuideResources.conditionNameIds[HistoryRecord.current.condition]);
        // The BPM is normal when its state color equals colors[0]; otherwise the age cut decides
        // slow or fast. Example: at age 5 the cut is 82, so a non-normal 75 is slow and 130 is
        // fast; at age 18 or more the cut is 70.
        int stateColor = colors[MeasureController.stateForIndex(heartRate)];
        String stateText;
        if (stateColor == colors[0])
        {
            stateText = activity.getResources().getString(R.string.sns_hb_result_normal);
            bpmStateIndex = 0;
        }
        else if (heartRate < (BabyProfile.current.ageYears >= 18 ? 70 : 82))
        {
            stateText = activity.getResources().getString(R.string.sns_hb_result_slow);
            bpmStateIndex = 2;
        }
        else
        {
            stateText = activity.getResources().getString(R.string.sns_hb_result_fast);
            bpmStateIndex = 3;
        }

        if (updateMeasurementPanel)
        {
            labelCanvas.drawBitmap(bpmStateIcons[bpmStateIndex], 320.0F * UiConstants.scaleX, 10.0F * UiConstants.scaleY, null);
        }

        textPaint.setColor(stateColor);
        tabCanvas.drawText(stateText, percentX, 615.0F * UiConstants.scaleY, textPaint);
        if (updateMeasurementPanel)
        {
            labelCanvas.drawText(stateText, 440.0F * UiConstants.scaleX, 75.0F * UiConstants.scaleY, textPaint);
        }

        // regularity is an int, so 80 or more reads as regular and 79 as irregular.
        if (regularity > 79.5F)
        {
            stateText = activity.getResources().getString(R.string.sns_rg_result_reg);
            regularityStateIndex = 0;
        }
        else
        {
            stateText = activity.getResources().getString(R.string.sns_rg_result_irr);
            regularityStateIndex = 1;
        }

        if (updateMeasurementPanel)
        {
            labelCanvas.drawBitmap(bpmStateIcons[regularityStateIndex], 510.0F * UiConstants.scaleX, 120.0F * UiConstants.scaleY, null);
        }

        // The text color comes from MeasureController's state for the value, which is chosen apart
        // from regularityStateIndex.
        stateColor = colors[MeasureController.stateForValue((float)regularity)];
        textPaint.setColor(stateColor);
        tabCanvas.drawText(stateText, percentY, 1259.0F * UiConstants.scaleY, textPaint);
        if (updateMeasurementPanel)
        {
            labelCanvas.drawText(stateText, 630.0F * UiConstants.scaleX, labelYB - 10.0F * UiConstants.scaleY, textPaint);
        }

        HistoryRecord r;
        // Only the filter fragment is passed to loadResultList; with no filter it receives an
        // empty string.
        StringBuilder sb = new StringBuilder();
        sb.append("");
        if (ResultAnalysisPanel.conditionFilter != null && ResultAnalysisPanel.conditionFilter.length() > 0)
        {
            sb.append(conditionFilter);
        }
        records = ResultDao.loadResultList(sb.toString());
        matchIndex = -1;

        // matchIndex is the record whose date + time equals conditionKey, falling back to 0 with
        // no key or no match. When records is null and a key was given it stays -1, which
        // suppresses the overlay here and the dots in drawHistory.
        if (conditionKey == null || conditionKey.length() == 0)
        {
            ResultAnalysisPanel.matchIndex = 0;
        }
        else if (records != null)
        {
            int i;
            // Keys are compared as date and time joined with nothing between them.
            for (i = 0; i < records.length; i++)
            {
                r = records[i];
                if (ResultAnalysisPanel.conditionKey.equals(r.date + r.time))
                {
                    matchIndex = i;
                    break;
                }
            }

            // No record matched the key, so the first record is used.
            if (i == records.length)
            {
                matchIndex = 0;
            }

            // Without a key selectedIndex keeps its earlier value, which showMeasurement sets to
            // 0.
            selectedIndex = matchIndex;
        }

        // The overlay is cleared on each render, so with no matched record it stays empty.
        overlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        if (records != null && matchIndex >= 0)
        {
            // padX puts the marker line on the center of the newest column. With scale 1 the
            // overlay sits at viewWidth - 118, and viewWidth - 118 + padX = viewWidth - graphWidth
            // + startX + 25 = 155 + startX, which is bitmapLeft 120 plus startX plus half the
            // 70-pixel dot.
            float padX = overlayWidthStatic - (graphWidth - startX) + selectorWidth * 0.5F - 10.0F * UiConstants.scaleX;
            textPaint.setColor(0x77898a9c);
            textPaint.setStrokeWidth(10.0F * UiConstants.scaleX);
            overlayCanvas.drawLine(padX, bpmGraphTop, padX, regularGraphTop + graphHeight, textPaint);

            // Each icon is lifted overlayWidthStatic above the matched record's point on its
            // graph.
            float graphY = bpmToY(records[matchIndex].bpm) - overlayWidthStatic;
            overlayCanvas.drawBitmap(bpmStateIcons[bpmStateIndex],8.0F * UiConstants.scaleX, graphY, null);

            graphY = regularityToY(records[matchIndex].regularity) + regularGraphTop - overlayWidthStatic;
            overlayCanvas.drawBitmap(bpmStateIcons[regularityStateIndex], 8.0F * UiConstants.scaleX, graphY, null);
        }

        // The scale bar covers all records with a window of visibleCount; with no records the
        // range is zero.
        if (records != null)
        {
            scaleBar.setRange(records.length, visibleCount);
        }
        else
        {
            scaleBar.setRange(0, visibleCount);
        }

        // Axes are drawn before the history so the dots land over the gridlines; drawAxes also
        // refreshes gridValues for onScroll.
        drawAxes();

        // Outside scrollMode the graph tab shows only axes and labels, without history dots.
        if (scrollMode)
        {
            drawHistory();
        }

        // Both tabs read chartTitle, records and conditionFilter set above, so they must run after
        // them.
        drawStatsTab();
        drawDiagTab();
        textPaint.setColor(colors[1]);
        // viewWidth is split into eight slots, and the current record's condition slot is
        // underlined on all three tabs. With viewWidth 1080 and condition 2 the line runs from 270
        // to 405.
        percentX = viewWidth / 8.0F;
        float markStartX = HistoryRecord.current.condition * percentX;
        percentY = viewWidth / 8.0F * (HistoryRecord.current.condition + 1);

        // The condition underline goes on all three tab bitmaps at y 0, and each view is
        // invalidated to show the new pixels.
        for (int i = 0; i < tabCanvases.length; i++)
        {
            textPaint.setStrokeWidth(10.0F * UiConstants.scaleY);
            tabCanvases[i].drawLine(markStartX, 0.0F, percentY, 0.0F, textPaint);
            graphViews[i].invalidate();
        }

        if (updateMeasurementPanel)
        {
            selectTab(0);
        }
    }

    /**
     * Must run first: it sets activity and resources, which setupLayout and every draw use, fills
     * tabViews, graphViews and conditionButtons, and attaches the shared listeners. Every
     * condition button starts selected.
     */
    public static void bindViews(View view)
    {
        activity = MainView.mainActivity;
        ImageUtils.setViewSize((LinearLayout)view.findViewById(R.id.ll_res_analysis_sel), android.view.ViewGroup.LayoutParams.MATCH_PARENT, 146);
        ImageUtils.setViewSize((LinearLayout)view.findViewById(R.id.ll_resa_select_cond), android.view.ViewGroup.LayoutParams.MATCH_PARENT, 130);
        analysisLayout = (RelativeLayout)view.findViewById(R.id.rl_res_analysis_views);
        analysisLayout.setOnTouchListener(touchListener);

        for (int i = 0; i < UiConstants.reservationSelectIds.length; i++)
        {
            tabViews[i] = (TextView)view.findViewById(UiConstants.reservationSelectIds[i]);
            tabViews[i].setOnClickListener(clickListener);
        }

        CVResAnalysis analyGraph = (CVResAnalysis)view.findViewById(R.id.v_res_analysis_graph);
        // The index field assigned here is also the slot in graphViews and the tab index that
        // selectTab uses.
        graphViews[(analyGraph.index = 2)] = analyGraph;
        analyGraph = (CVResAnalysis)view.findViewById(R.id.v_res_analysis_stat);
        graphViews[(analyGraph.index = 1)] = analyGraph;
        analyGraph = (CVResAnalysis)view.findViewById(R.id.v_res_analysis_diag);
        graphViews[(analyGraph.index = 0)] = analyGraph;
        resources = MainView.mainActivity.getResources();
        observeHint = resources.getString(R.string.need_observe);

        for (int i = 0; i < UiConstants.reservationConditionButtonIds.length; i++)
        {
            conditionButtons[i] = (ImageButton)view.findViewById(UiConstants.reservationConditionButtonIds[i]);
            conditionButtons[i].setOnClickListener(clickListener);
            conditionButtons[i].setOnLongClickListener(conditionLongClickListener);
            conditionButtons[i].setSelected(true);
        }
    }

    /**
     * Indexes above 2 give null.
     */
    public static Bitmap getTabBitmap(int index)
    {
        return index <= 2 ? tabBitmaps[index] : null;
    }

    /**
     * While animating is true the request is ignored; otherwise the slide-out animation runs with
     * a ViewHideListener for displayView.
     */
    public static void slideOut(View displayView)
    {
        if (!animating)
        {
            Animation anim = AnimationUtils.loadAnimation(MainView.mainActivity, R.anim.slide_out_right);
            anim.setAnimationListener(new ViewHideListener(displayView));
            displayView.startAnimation(anim);
        }
    }

    /**
     * Runs even while animating is true; its listener is a FlagAnimationListener.
     */
    public static void slideIn(View displayView)
    {
        Animation anim = AnimationUtils.loadAnimation(MainView.mainActivity, R.anim.slide_in_left);
        anim.setAnimationListener(new FlagAnimationListener());
        displayView.startAnimation(anim);
    }

    /**
     * Fades displayView in over half a second with no start delay, through a ViewShowListener.
     */
    public static void fadeIn(View displayView)
    {
        Animation anim = new AlphaAnimation(0.0F, 1.0F);
        anim.setStartOffset(0L);
        anim.setDuration(500L);
        anim.setAnimationListener(new ViewShowListener(displayView));
        displayView.startAnimation(anim);
    }


    /**
     * True when posY is above the bottom of the BPM graph or inside the regularity graph. Example
     * with scale 1: 400 gives -38, below bpmGraphTop 73, so true; 600 gives 162, not below 73, and
     * 600 is not past 706, so false; 900 gives 462 and lies past 706, so true; 1200 gives 762, so
     * false.
     */
    static boolean isInScrollArea(float posY)
    {
        float viewY = posY - graphHeight;
        return viewY < bpmGraphTop || viewY < regularGraphTop && posY > regularGraphTop;
    }

    /**
     * Returns the Y offset inside the BPM graph, clamped to 0..graphHeight. With graphHeight 438,
     * BPM 30 maps to 511 and is clamped to 438, and BPM 120 maps to -146 and is clamped to 0.
     */
    static float bpmToY(int bpm)
    {
        float y = bpmScale * bpm + bpmOffset;

        if (y > chartMaxY) y = chartMaxY;
        return y < valueMin ? valueMin : y;
    }

    /**
     * Same clamp for regularity; with the example maps, 50 gives 547.5 and is clamped to 438.
     */
    static float regularityToY(int regularity)
    {
        float y = regularityScale * regularity + regularityOffset;

        if (y > chartMaxY) y = chartMaxY;
        return y < valueMin ? valueMin : y;
    }

    /**
     * Counts the ageBpmRange thresholds that bpm reaches, in order, minus one: -1 below the first
     * threshold, otherwise the index of the last one reached. ageBpmRange is set in drawDiagTab
     * before any call and must be ascending; thresholds 60, 80, 100 with bpm 85 stop the loop at 2
     * and return 1.
     */
    private static int getBpmLevel(int bpm)
    {
        int level;

        for (level = 0; level < ageBpmRange.length && bpm >= ageBpmRange[level]; level++);

        return --level;
    }

    /**
     * Levels below 0 and level 6 take colors[2], levels 4 and 5 take colors[1], and levels 0 to 3
     * black.
     */
    private static int getBpmColor(int bpm)
    {
        int level = getBpmLevel(bpm);

        if (level < 0 || level == 6) return colors[2];
        if (level >= 4) return colors[1];

        return 0xff000000;
    }

    /**
     * 80 and above give 0, 70 to 79 give 1 and below 70 gives 2, the same bands as the dashed
     * lines at 80 and 70 on the regularity graph.
     */
    private static int getRegularityLevel(int regularity)
    {
        return regularity >= 80 ? 0 : regularity >= 70 ? 1 : 2;
    }
    /**
     * Only the first call from rest (scrollOffset 0) anchors the scroll at matchIndex and startX.
     * flyAnimTask is posted on every call, with no delay.
     */
    static void startScroll()
    {
        if (scrollOffset == 0.0F)
        {
            flyIndex = matchIndex;
            scrollOffset = startX;
            bpmRevealY = graphHeight;
            regularityRevealY = graphHeight;
            drawHistory();
        }

        mainHandler.postDelayed(flyAnimTask, 0L);
    }


    /**
     * clickId is a button index, or a negative value from a long click. On the graph tab it only
     * acts in scrollMode. After changing the mask it resets the drag, removes scrollTask posts on
     * the graph tab, rebuilds conditionFilter and repaints every tab for the current record
     * without touching labelBitmap.
     */
    static void onConditionClick(int clickId)
    {
        if (selectedTab != 2 || scrollMode)
        {
            int newMask;

            // A long click selects every condition except button -clickId; an index past the last
            // button becomes 0. Example: clickId -3 gives ~8 & 255, which is 247.
            if (clickId < 0)
            {
                newMask = clickId * -1;

                if (newMask >= UiConstants.reservationConditionButtonIds.length)
                {
                    newMask = 0;
                }

                conditionMask = ~(1 << newMask) & 255;

                for (int i = 0; i < conditionButtons.length; i++)
                {
                    if (i == newMask)
                    {
                        conditionButtons[i].setSelected(false);
                    }
                    else
                    {
                        conditionButtons[i].setSelected(true);
                    }
                }
            }
            else if (conditionButtons[clickId].isSelected())
            {
                // Tapping one button while all are selected keeps only that one: clickId 2 gives
                // mask 4.
                if (conditionMask == 255)
                {
                    for (int i = 0; i < conditionButtons.length; i++)
                    {
                        if (i != clickId)
                        {
                            conditionButtons[i].setSelected(false);
                        }
                    }

                    conditionMask = 1 << clickId;
                }
                else
                {
                    // Removing the last selected condition would leave nothing, so the mask falls
                    // back to 255 and every button is selected again. Example: mask 4 and clickId
                    // 2 give 0, which turns into 255.
                    conditionMask &= ~(1 << clickId);

                    if (conditionMask == 0)
                    {
                        for (int i = 0; i < conditionButtons.length; i++)
                        {
                            if (i != clickId)
                            {
                                conditionButtons[i].setSelected(true);
                            }
                        }

                        conditionMask = 255;
                    }
                    else
                    {
                        conditionButtons[clickId].setSelected(false);
                    }
                }
            }
            else
            {
                // Tapping an unselected button adds its bit.
                conditionMask |= 1 << clickId;
                conditionButtons[clickId].setSelected(true);
            }

            // Dropping the drag offset makes drawHistory start again at matchIndex.
            scrollDistance = 0.0F;

            if (selectedTab == 2)
            {
                scrollHandler.removeCallbacks(scrollTask);
            }

            conditionFilter = buildConditionFilter();
            renderResult(HistoryRecord.current.bpm, HistoryRecord.current.regularity, false);
        }
    }

    /**
     * Turns conditionMask into a where fragment over the condition column, looking only at bits
     * for existing buttons. A mask of 0 or 255 gives no fragment. Example: mask 5 gives ",0,2",
     * trimmed to "0,2", and returns " and condition in (0,2)"; mask 4 gives " and condition=2".
     */
    private static String buildConditionFilter()
    {
        int count = 0;

        if (conditionMask == 0)
        {
            return "";
        }
        else if (conditionMask == 255)
        {
            return "";
        }
        else
        {
            String condIds = "";

            for (int i = 0; i < conditionButtons.length; i++)
            {
                if ((conditionMask & (1 << i)) > 0)
                {
                    count++;
                    condIds += "," + Integer.toString(i);
                }
            }

            // No bit within the button range was set, so the filter stays empty.
            if (condIds.length() <= 1) return "";

            condIds = condIds.substring(1);

            if (count == 1)
            {
                return  " and condition=" + condIds;
            }
            else
            {
                return String.format(" and %s in (%s)", "condition", condIds);
            }
        }
    }

    /**
     * Paints the gridlines, colored axis segments and axis labels of both graphs onto tab 2.
     * gridValues comes from MeasureController.getThresholds(false) and needs at least four
     * entries, because indexes 0 to 3 are labeled. The colors[1] segment spans thresholds 0 to 3,
     * and the colors[0] segment drawn after it covers 1 to 2, leaving colors[1] only at the two
     * ends.
     */
    private static void drawAxes()
    {
        Canvas axisCanvas = tabCanvases[2];
        float lineX = graphLeft - 2.0F;
        float textX = 58.0F * UiConstants.scaleX;
        gridValues = MeasureController.getThresholds(false);
        float[] graphYs = new float[gridValues.length];

        textPaint.setColor(0xff898a9c);
        textPaint.setPathEffect(dashEffect);
        textPaint.setStrokeWidth(1.0F);
        float graphY;
        for (int i = 0; i < gridValues.length; i++)
        {
            graphYs[i] = bpmToY(gridValues[i]);
            axisCanvas.drawLine(lineX, bpmGraphTop + graphYs[i], graphRight, bpmGraphTop + graphYs[i], textPaint);
        }

        textPaint.setPathEffect(null);
        textPaint.setStrokeWidth(4.0F);
        textPaint.setColor(colors[1]);
        axisCanvas.drawLine(lineX, bpmGraphTop + graphYs[0], lineX, bpmGraphTop + graphYs[3], textPaint);
        axisCanvas.drawText(String.format("%d", gridValues[0]), textX, bpmGraphTop + graphYs[0] + 18.0F * UiConstants.scaleY, textPaint);
        axisCanvas.drawText(String.format("%d", gridValues[3]), textX, bpmGraphTop + graphYs[3] + 18.0F * UiConstants.scaleY, textPaint);

        textPaint.setColor(colors[0]);
        axisCanvas.drawLine(lineX, bpmGraphTop + graphYs[1], lineX, bpmGraphTop + graphYs[2], textPaint);
        axisCanvas.drawText(String.format("%d", gridValues[1]), textX, bpmGraphTop + graphYs[1] + 18.0F * UiConstants.scaleY, textPaint);
        axisCanvas.drawText(String.format("%d", gridValues[2]), textX, bpmGraphTop + graphYs[2] + 18.0F * UiConstants.scaleY, textPaint);

        textPaint.setColor(0xff898a9c);
        textPaint.setPathEffect(dashEffect);
        textPaint.setStrokeWidth(1.0F);

        // graphYs is reused for the regularity levels 90, 80 and 70; only 80 and 70 get dashed
        // gridlines, while 90 gets just a label.
        graphYs[0] = regularityToY(90);
        graphYs[1] = regularityToY(80);
        graphYs[2] = regularityToY(70);
        axisCanvas.drawLine(lineX, regularGraphTop + graphYs[1], graphRight, regularGraphTop + graphYs[1], textPaint);
        axisCanvas.drawLine(lineX, regularGraphTop + graphYs[2], graphRight, regularGraphTop + graphYs[2], textPaint);

        textPaint.setPathEffect(null);
        textPaint.setStrokeWidth(4.0F);
        textPaint.setColor(colors[0]);

        // Regularity axis: colors[0] from the top (100) down to 80, then colors[1] from 80 to 70;
        // below 70 stays uncolored.
        axisCanvas.drawLine(lineX, regularGraphTop, lineX, regularGraphTop + graphYs[1], textPaint);
        axisCanvas.drawText("100", 36.0F * UiConstants.scaleX, regularGraphTop + 18.0F * UiConstants.scaleY, textPaint);
        axisCanvas.drawText("90", textX, regularGraphTop + graphYs[0] + 18.0F * UiConstants.scaleY, textPaint);

        textPaint.setColor(colors[1]);
        graphY = regularGraphTop + graphYs[1];
        axisCanvas.drawLine(lineX, graphY, lineX, regularGraphTop + graphYs[2], textPaint);
        axisCanvas.drawText("80", textX, regularGraphTop + graphYs[1] + 18.0F * UiConstants.scaleY, textPaint);
        axisCanvas.drawText("70", textX, regularGraphTop + graphYs[2] + 18.0F * UiConstants.scaleY, textPaint);
    }


    /**
     * Rebuilds the three history bitmaps: it clears them, turns scrollDistance and matchIndex into
     * the record index and x of the rightmost column, draws one BPM and one regularity dot per
     * record moving left by columnWidth, and adds date labels and the scale bar thumb. In
     * scrollMode it then copies them onto tab 2 with the overlay. Dots are drawn only when records
     * is non-empty and matchIndex is not negative.
     */
    private static void drawHistory()
    {
        int labelStep = 0;
        // The current record's condition bit in conditionMask decides whether the matched dots
        // and the overlay are highlighted.
        boolean conditionMatches = (conditionMask & (1 << HistoryRecord.current.condition)) > 0;
        bpmCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        regularCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        headerCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        Canvas tabCanvas = tabCanvases[2];
        float columnX;
        int stateIndex;

        if (records != null && records.length != 0 && matchIndex >= 0)
        {
            int recordCount = records.length;
            columnX = startX + scrollDistance;
            int iSelectedIndex;

            // Dragged so far right that the anchor column would pass graphWidth: whole columns are
            // skipped and the index moves up. Example with startX 875, graphWidth 950 and
            // scrollDistance 200: columnX is 1075, (125 / 78) + 1 = 2 columns, so columnX becomes
            // 919 and the index matchIndex + 2. Past records.length - visibleCount it is held
            // there with columnX back at startX.
            if (columnX - graphWidth > 0.0F)
            {
                columnX -= columnWidth * (iSelectedIndex = (int)((columnX - graphWidth) / columnWidth) + 1);
                iSelectedIndex += matchIndex;

                if (iSelectedIndex >= records.length - visibleCount)
                {
                    iSelectedIndex = records.length - visibleCount;
                    columnX = startX;
                }
            }
            else if (columnX <= startX)
            {
                iSelectedIndex = (int)((startX - columnX) / columnWidth);
                columnX += columnWidth * iSelectedIndex;
                iSelectedIndex = matchIndex - iSelectedIndex;

                if (iSelectedIndex <= 0)
                {
                    iSelectedIndex = 0;
                    columnX = startX;
                }
                else if (iSelectedIndex == records.length - visibleCount)
                {
                    columnX = startX;
                }
            }
            else if ((iSelectedIndex = matchIndex) == 0)
            {
                columnX = startX;
            }

            selectedIndex = iSelectedIndex;
            // The scale bar thumb appears only while the history is dragged away from rest;
            // progressFor receives recordCount - selectedIndex - 1, so selectedIndex 0 of 20
            // records passes 19, and a negative result draws nothing.
            if (scrollDistance != 0.0F)
            {
                float barX = scaleBar.progressFor(recordCount - selectedIndex - 1);

                if (barX >= 0.0F)
                {
                    headerCanvas.drawBitmap(scaleBar.barBitmap, barX, 5.0F * UiConstants.scaleY, null);
                }
            }

            textPaint.setColor(0xff4b4b4b);
            textPaint.setTextSize(40.0F * UiConstants.scaleY);

            // Each record after selectedIndex goes one column further left; the check after the
            // step ends the loop once the next column would start left of 0, so only columns at x
            // 0 or more are drawn.
            for (;iSelectedIndex < recordCount; iSelectedIndex++)
            {
                stateIndex = MeasureController.stateForIndex(records[iSelectedIndex].bpm);
                float dotY = bpmToY(records[iSelectedIndex].bpm);

                // Only the matched record, and only when the current condition is in the mask,
                // gets the highlighted dot.
                if (conditionMatches && iSelectedIndex == matchIndex)
                {
                    bpmCanvas.drawBitmap(selectedDots[stateIndex], columnX, dotY, null);
                }
                else
                {
                    bpmCanvas.drawBitmap(dots[stateIndex], columnX, dotY, null);
                }

                stateIndex = MeasureController.stateForValue((float)records[iSelectedIndex].regularity);
                dotY = regularityToY(records[iSelectedIndex].regularity);

                if (conditionMatches && iSelectedIndex == matchIndex)
                {
                    regularCanvas.drawBitmap(selectedDots[stateIndex], columnX, dotY, null);
                }
                else
                {
                    regularCanvas.drawBitmap(dots[stateIndex], columnX, dotY, null);
                }

                columnX -= columnWidth;

                if (columnX < 0.0F) break;

                // every third column after the first visible one gets a date label
                if (iSelectedIndex != selectedIndex)
                {
                    labelStep++;

                    if (labelStep % 3 == 0)
                    {
                        // Labels drop the first two characters of date and keep the next eight, so
                        // date must be at least ten characters long. Their x follows startX and
                        // labelStep, not columnX, so during a partial-column drag they stay on
                        // fixed slots.
                        String dateText = records[iSelectedIndex].date.substring(2, 10);
                        headerCanvas.drawText(dateText, startX - columnWidth * labelStep, 40.0F * UiConstants.scaleY, textPaint);
                    }
                }
            }
        }

        // Outside scrollMode the bitmaps are prepared but not copied here; onScroll copies them in
        // its own paths.
        if (scrollMode)
        {
            tabCanvas.drawBitmap(bpmBitmap, bitmapLeft, bpmGraphTop, null);
            tabCanvas.drawBitmap(regularBitmap, bitmapLeft, regularGraphTop, null);
            tabCanvas.drawBitmap(headerBitmap, bitmapLeft, regularGraphTop - headerHeight, null);

            if (conditionMatches && scrollDistance == 0.0F)
            {
                columnX = viewWidth - overlayWidthStatic;
                tabCanvas.drawBitmap(overlayBitmap, columnX, 0.0F, null);
            }
        }
    }

    /**
     * Fills tab 1 with two tables, BPM above regularity, each with Max, Avg, Min and σ columns.
     * Row 0 covers all matching records, row 1 the ten newest of them, row 2 those in the current
     * record's hour and row 3 the ten newest of those; the left column alternates a label and a
     * record count. Each row reads its own four-slot group of bpmStats and regularityStats, at
     * offsets 0, 4, 8 and 12.
     */
    private static void drawStatsTab()
    {
        float bpmTableY = 380.0F * UiConstants.scaleY;
        float regularityTableY = 810.0F * UiConstants.scaleY;
        int tableHeight = (int)(366.0F * UiConstants.scaleY);
        float textOffsetY = 66.0F * UiConstants.scaleY;
        float textStartY = 140.0F * UiConstants.scaleY;
        float cellHeight = 70.0F * UiConstants.scaleY;
        // With scale 1 each cell is 148 wide, and the four columns start at 456, 604, 752 and 900.
        float cellWidth = 592.0F * UiConstants.scaleX / 4.0F;
        float[] cellXs = new float[] { 456.0F * UiConstants.scaleX, 456.0F * UiConstants.scaleX  + cellWidth, 456.0F * UiConstants.scaleX  + 2.0F * cellWidth, 456.0F * UiConstants.scaleX  + 3.0F * cellWidth };
        float catWidth = 36.0F * UiConstants.scaleX;
        float catMaxWidth = 180.0F * UiConstants.scaleX;
        String[] statHeaders = { "Max", "Avg", "Min", "\u03c3" };
        Canvas tabCanvas = tabCanvases[1];
        tabCanvas.drawColor(0xffffffff);
        textPaint.setColor(0xff898a9c);
        textPaint.setTextSize(40.0F * UiConstants.scaleY);
        tabCanvas.drawText(chartTitle, 60.0F * UiConstants.scaleX, 80.0F * UiConstants.scaleY, textPaint);
        tabCanvas.drawBitmap(labelBitmap, 60.0F * UiConstants.scaleX, 90.0F * UiConstants.scaleY, textPaint);

        // The table background is decoded and stretched to the screen width on every call.
        Bitmap tableBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_stat_back);
        tableBitmap = Bitmap.createScaledBitmap(tableBitmap, UiConstants.screenWidth, tableHeight, true);
        tabCanvas.drawBitmap(tableBitmap, 0.0F, bpmTableY, null);
        tabCanvas.drawBitmap(tableBitmap, 0.0F, regularityTableY, null);
        textPaint.setColor(0xff78a700);
        textPaint.setTextSize(60.0F * UiConstants.scaleY);

        int colIndex;
        float textStartX;
        for (colIndex = 0; colIndex < cellXs.length; colIndex++)
        {
            // The σ header is drawn in colors[1], the others in green.
            if (colIndex == cellXs.length - 1)
            {
                textPaint.setColor(colors[1]);
            }
            textStartX = cellXs[colIndex] + centerTextOffset(cellWidth, statHeaders[colIndex]);
            tabCanvas.drawText(statHeaders[colIndex], textStartX, textOffsetY + bpmTableY, textPaint);
            tabCanvas.drawText(statHeaders[colIndex], textStartX, textOffsetY + regularityTableY, textPaint);
        }

        textPaint.setColor(0xff78a700);
        textPaint.setTypeface(boldFont);
        String labelText = resources.getString(R.string.measure_bpm_upper);
        textStartX = 40.0F * UiConstants.scaleX + centerTextOffset(417.0F * UiConstants.scaleX, labelText);
        tabCanvas.drawText(labelText, textStartX, textOffsetY + bpmTableY, textPaint);
        labelText = resources.getString(R.string.measure_regularity);
        textStartX = 40.0F * UiConstants.scaleX + centerTextOffset(417.0F * UiConstants.scaleX, labelText);
        tabCanvas.drawText(labelText, textStartX, textOffsetY + regularityTableY, textPaint);
        textPaint.setTypeface(lightFont);

        float[] bpmStats = new float[24];
        float[] regularityStats = new float[24];
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(" where profileid=");
        whereClause.append(BabyProfile.current.profileId);
        String tableQuery = "tb_result" + whereClause;
        int recordCount;

        // Opens a subquery on the same profile and filter; each use below closes it with ordering
        // and "limit 10)", so those statistics cover the ten newest rows by logdate and logtime.
        String nestedQuery = "(select bpm,regul1 from tb_result" + whereClause + conditionFilter;
        String statQuery;
        // With no filter the cached ResultDao statistics and HistoryRecord.resultCount fill row 0;
        // with a filter they are queried, and the returned count becomes recordCount.
        if (conditionFilter.length() == 0)
        {
            recordCount = HistoryRecord.resultCount;

            bpmStats[0] = ResultDao.maxValues[0];
            regularityStats[0] = ResultDao.maxValues[1];

            bpmStats[1] = ResultDao.meanValues[0];
            regularityStats[1] = ResultDao.meanValues[1];

            bpmStats[2] = ResultDao.minValues[0];
            regularityStats[2] = ResultDao.minValues[1];

            bpmStats[3] = ResultDao.stdDevValues[0];
            regularityStats[3] = ResultDao.stdDevValues[1];
        }
        else
        {
            recordCount = ResultDao.loadStats(tableQuery + conditionFilter, bpmStats, regularityStats, 0);
        }

        statQuery = nestedQuery + " order by logdate desc,logtime desc limit 10)";
        ResultDao.loadStats(statQuery, bpmStats, regularityStats, 4);
        tableQuery = "tb_result" + whereClause;
        // The same-hour filter matches logtime against the first two characters of current.time
        // followed by ":", so time must start with the characters logtime begins with.
        statQuery = " and logtime like \"" + HistoryRecord.current.time.substring(0, 2) + ":%\"" + conditionFilter;
        // hourCount is the number of records in the current hour under the filter, shown in the
        // last row's left cell.
        int hourCount = ResultDao.loadStats(tableQuery + statQuery, bpmStats, regularityStats, 8);
        statQuery = nestedQuery + statQuery + " order by logdate desc,logtime desc limit 10)";
        ResultDao.loadStats(statQuery, bpmStats, regularityStats, 12);
        textPaint.setTextSize(50.0F * UiConstants.scaleY);
        textPaint.setColor(0xff4b4b4b);
        textPaint.setTextAlign(Paint.Align.LEFT);

        int i;
        float y;
        for (int rowIndex = 0; rowIndex < 4; rowIndex++)
        {
            y = (float)(rowIndex) * cellHeight + textStartY + bpmTableY;

            for (colIndex = 0; colIndex < cellXs.length; colIndex++)
            {
                // Odd columns, Avg and σ, show one decimal and the others none; 72.46 shows as
                // 72.5 in the Avg column and as 72 in the Max column.
                labelText = (colIndex & 1) == 1 ? String.format("%.1f", bpmStats[rowIndex * 4 + colIndex]) : String.format("%.0f", bpmStats[rowIndex * 4 + colIndex]);
                tabCanvas.drawText(labelText, cellXs[colIndex] + centerTextOffset(cellWidth, labelText), y, textPaint);
            }
        }

        for (i = 0; i < 4; i++)
        {
            y = (float)(i) * cellHeight + textStartY + regularityTableY;

            for (colIndex = 0; colIndex < cellXs.length; colIndex++)
            {
                labelText = (colIndex & 1) == 1 ? String.format("%.1f", regularityStats[i * 4 + colIndex]) : String.format("%.0f", regularityStats[i * 4 + colIndex]);
                tabCanvas.drawText(labelText, cellXs[colIndex] + centerTextOffset(cellWidth, labelText), y, textPaint);
            }
        }

        textPaint.setTextSize(45.0F * UiConstants.scaleY);

        // The filter label is drawn in colors[2]; the color returns to dark gray before the
        // counts.
        if (conditionFilter.length() == 0)
        {
            labelText = resources.getString(R.string.stat_all);
        }
        else
        {
            textPaint.setColor(colors[2]);
            labelText = resources.getString(R.string.stat_condi);
        }

        textStartX = catWidth + centerTextOffset(catMaxWidth, labelText);
        y = textStartY + bpmTableY;
        tabCanvas.drawText(labelText, textStartX, y, textPaint);
        y = textStartY + regularityTableY;
        tabCanvas.drawText(labelText, textStartX, y, textPaint);


        if (conditionFilter.length() > 0)
        {
            textPaint.setColor(0xff4b4b4b);
        }

        labelText = Integer.toString(recordCount);
        textStartX = catWidth + centerTextOffset(catMaxWidth, labelText);
        y = cellHeight + textStartY + bpmTableY;
        tabCanvas.drawText(labelText, textStartX, y, textPaint);
        y = cellHeight + textStartY + regularityTableY;
        tabCanvas.drawText(labelText, textStartX, y, textPaint);

        labelText = resources.getString(R.string.stat_hourly);
        textStartX = catWidth + centerTextOffset(catMaxWidth, labelText);
        y = 2.0F * cellHeight + textStartY + bpmTableY;
        tabCanvas.drawText(labelText, textStartX, y, textPaint);
        y = 2.0F * cellHeight + textStartY + regularityTableY;
        tabCanvas.drawText(labelText, textStartX, y, textPaint);
        labelText = Integer.toString(hourCount);
        textStartX = catWidth + centerTextOffset(catMaxWidth, labelText);
        y = 3.0F * cellHeight + textStartY + bpmTableY;
        tabCanvas.drawText(labelText, textStartX, y, textPaint);
        y = 3.0F * cellHeight + textStartY + regularityTableY;
        tabCanvas.drawText(labelText, textStartX, y, textPaint);
    }

    /**
     * Writes tab 0 in one of three languages taken from the default locale: the summary box with
     * labelBitmap, four section headers, the date and condition from chartTitle, the age-based
     * normal BPM range, this result's BPM and regularity levels with observation hints, this
     * month's min and max, and ten-record trend lines. It reads records, conditionFilter and
     * chartTitle set in renderResult, and sets normalBpmRange and ageBpmRange before any
     * getBpmLevel call.
     */
    private static void drawDiagTab()
    {
        float lineHeight = 280.0F * UiConstants.scaleY + (viewHeight - 290.0F * UiConstants.scaleY) * 0.5F;
        float textX = 106.0F * UiConstants.scaleX;
        float dotX = 40.0F * UiConstants.scaleX;
        float btnTextX = 110.0F * UiConstants.scaleX;
        float[] btnY = { 96.0F * UiConstants.scaleY, 492.0F * UiConstants.scaleY, 715.0F * UiConstants.scaleY, 1030.0F * UiConstants.scaleY };
        float[] textY = { 571.0F * UiConstants.scaleY, 635.0F * UiConstants.scaleY };
        float bpmTextY = 775.0F * UiConstants.scaleY;
        float regularityTextY = 1090.0F * UiConstants.scaleY;
        String[] headerInfo = new String[12];
        Canvas tabCanvas = tabCanvases[0];

        headerInfo[0] = Locale.getDefault().toString();
        // Only an exact "ko_KR" gives 1 and "zh_CN" gives 2; any other locale string, including a
        // bare language, uses the English texts.
        int langIndex = headerInfo[0].compareTo("ko_KR") == 0 ? 1 : headerInfo[0].compareTo("zh_CN") == 0 ? 2 : 0;
        tabCanvas.drawColor(0xffffffff);
        textPaint.setColor(0xff4b4b4b);

        // A dark round rectangle with a white one inset by 2 pixels on top leaves a 2-pixel
        // border.
        RectF labelBack = new RectF(36.0F * UiConstants.scaleX, 130.0F * UiConstants.scaleY, viewWidth - 36.0F * UiConstants.scaleX, 388.0F * UiConstants.scaleY);
        tabCanvas.drawRoundRect(labelBack, 20.0F, 20.0F, textPaint);
        labelBack.inset(2.0F, 2.0F);
        textPaint.setColor(0xffffffff);
        tabCanvas.drawRoundRect(labelBack, 20.0F, 20.0F, textPaint);
        tabCanvas.drawBitmap(labelBitmap, 70.0F * UiConstants.scaleX, 135.0F * UiConstants.scaleY, textPaint);

        Bitmap dotBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_green_point);
        dotBitmap = Bitmap.createScaledBitmap(dotBitmap, (int)(48.0F * UiConstants.scaleY), (int)(48.0F * UiConstants.scaleY), true);
        textPaint.setColor(0xff78a700);
        textPaint.setTextSize(60.0F * UiConstants.scaleY);
        textPaint.setStrokeWidth(4.0F);
        float lineX = dotX + 22.0F * UiConstants.scaleY;
        // The vertical line joins the dots from the second header to the fourth.
        tabCanvas.drawLine(lineX, btnY[1] - 10.0F, lineX, btnY[3] - 30.0F, textPaint);

        // btnY has four positions, so diagHeaderIds must not have more than four entries.
        for (int i = 0; i < GuideResources.diagHeaderIds.length; i++)
        {
            // Dots are lifted 50 scaled units so they sit beside the header text.
            tabCanvas.drawBitmap(dotBitmap, dotX, btnY[i] - 50.0F * UiConstants.scaleY, null);
            tabCanvas.drawText(resources.getString(GuideResources.diagHeaderIds[i]), btnTextX, btnY[i], textPaint);
        }

        int bpmValue = HistoryRecord.current.bpm;
        int regularityValue = HistoryRecord.current.regularity;
        textPaint.setColor(0xff4b4b4b);
        textPaint.setTextSize(50.0F * UiConstants.scaleY);

        // 진단결과(날자)
        textPaint.setColor(0xff898a9c);
        textPaint.setTextSize(40.0F * UiConstants.scaleY);
        // Splits chartTitle at its commas into "date  time" and the condition part. Only the
        // first two tokens are shown.
        StringTokenizer tagTokens = new StringTokenizer(chartTitle);
        headerInfo[0] = tagTokens.nextToken(",");
        headerInfo[1] = tagTokens.nextToken(",");
        tabCanvas.drawText(headerInfo[0], 380.0F * UiConstants.scaleX, btnY[0] - 40.0F * UiConstants.scaleY, textPaint);
        // The second part starts with the space after the comma, so it is trimmed.
        tabCanvas.drawText(headerInfo[1].trim(), 380.0F * UiConstants.scaleX, btnY[0] + 5.0F * UiConstants.scaleY, textPaint);

        String babyType = resources.getString(GuideResources.modeNameIds[BabyProfile.current.type]);
        // normalBpmRange gives the shown normal range and ageBpmRange the levels used by
        // getBpmLevel. With 80 and 121 at indexes 1 and 2 the text reads "80 ~ 120", since index 2
        // is shown minus one.
        normalBpmRange = MeasureController.getThresholds(false);
        ageBpmRange = MeasureController.getThresholds(true);

        int bpmLevel;
        String bpmRangeText;
        if (normalBpmRange != null)
        {
            if (langIndex == 1)
            {
                headerInfo[0] = String.format("%d세 %s의 정상 BPM 범위 : %d ~ %d", BabyProfile.current.ageYears, babyType, normalBpmRange[1], normalBpmRange[2] - 1);
            }
            else if (langIndex == 2)
            {
                headerInfo[0] = String.format("%d岁 %s 正常  BPM 范围 : %d ~ %d", BabyProfile.current.ageYears, babyType, normalBpmRange[1], normalBpmRange[2] - 1);
            }
            else
            {
                headerInfo[0] = String.format("%s(age %d)'s normal BPM : %d ~ %d", babyType, BabyProfile.current.ageYears, normalBpmRange[1], normalBpmRange[2] - 1);
            }
        }
        else
        {
            headerInfo[0] = "";
        }
        if (langIndex == 1)
        {
            headerInfo[1] = "규칙도 목표 수준 : 80% 이상";
        }
        else if (langIndex == 2)
        {
            headerInfo[1] = "规律性 目标 : 80% 以上";
        }
        else
        {
            headerInfo[1] = "Regularity : More than 80%";
        }

        textPaint.setTextSize(50.0F * UiConstants.scaleY);
        tabCanvas.drawText(headerInfo[0], textX, textY[0], textPaint);
        tabCanvas.drawText(headerInfo[1], textX, textY[1], textPaint);

        bpmLevel = getBpmLevel(bpmValue);

        // Level -1 lies below every threshold and uses the critically slow text; other levels
        // index bpmLevelIds.
        if (bpmLevel >= 0)
        {
            bpmRangeText = resources.getString(GuideResources.bpmLevelIds[bpmLevel]);
        }
        else
        {
            bpmRangeText = resources.getString(R.string.bpm_crit_poor_slow);
        }

        if (langIndex == 1)
        {
            headerInfo[1] = String.format("이번 측정 결과 BPM 은 <%s>입니다.", bpmRangeText);
        }
        else if (langIndex == 2)
        {
            headerInfo[1] = String.format("这次测定的结果, BPM <%s>", bpmRangeText);
        }
        else
        {
            headerInfo[1] = String.format("The BPM result of this measurement <%s>", bpmRangeText);
        }

        // Levels 0 to 4 need no hint; below 0 and 5 or above add observeHint.
        if (bpmLevel >= 0 && bpmLevel < 5)
        {
            headerInfo[2] = null;
        }
        else
        {
            headerInfo[2] = observeHint;
        }

        // Each array is indexed by getRegularityLevel: 0 high, 1 low, 2 very low.
        String[] regularityCommentsKorean =
        {
            "높습니다.",
                "약간 낮습니다.",
                "낮은 상태로"
        };
        String[] regularityCommentsChinese =
        {
            "高",
                "稍微低",
                "极低"
        };
        String[] regularityCommentsEnglish =
        {
            "high.",
                "low.",
                "very low."
        };


        int regularityLevel = getRegularityLevel(regularityValue);

        if (langIndex == 1)
        {
            headerInfo[3] = String.format("현재 규칙도는 %s", regularityCommentsKorean[regularityLevel]);
        }
        else if (langIndex == 2)
        {
            headerInfo[3] = String.format("在规律性 %s", regularityCommentsChinese[regularityLevel]);
        }
        else
        {
            headerInfo[3] = String.format("The Regularity is %s", regularityCommentsEnglish[regularityLevel]);
        }

        // Only the lowest regularity band adds observeHint.
        if (regularityLevel == 2)
        {
            headerInfo[4] = observeHint;
        }
        else
        {
            headerInfo[4] = null;
        }

        int[] recentBpm = new int[10];
        int[] recentRegularity = new int[10];

        // Slots 6 and 8 stay null unless fewer than two records are found.
        headerInfo[6] = null;
        headerInfo[8] = null;

        // 현재 월달 최소, 최대식별
        String yearMonthClause = " and logdate like \"";
        // The first seven characters of date plus "%" match every logdate that starts with the
        // same seven characters; date must be at least seven characters long.
        yearMonthClause += HistoryRecord.current.date.substring(0, 7);
        String monthWhereClause = yearMonthClause + "%\"";
        int[] monthStats = new int[4];

        // A failed load sets monthStats[0] to -1 so the no-result text is used; monthStats holds
        // the BPM min, BPM max, regularity min and regularity max in that order.
        if (!ResultDao.loadMinMax(monthWhereClause + conditionFilter, monthStats))
        {
            monthStats[0] = -1;
        }

        // From here yearMonthClause is only the visible prefix: the same seven characters followed
        // by a space.
        yearMonthClause = HistoryRecord.current.date.substring(0, 7) + " ";

        // A BPM minimum of 0 or below is treated like no result as well.
        if (monthStats[0] > 0)
        {
            int minLevel = getBpmLevel(monthStats[0]);
            int maxLevel = getBpmLevel(monthStats[1]);

            String maxText = resources.getString(R.string.string_max);
            String minText = resources.getString(R.string.string_min);

            String minRangeText;
            if (minLevel < 0)
            {
                minRangeText = resources.getString(R.string.bpm_crit_poor_slow);
            }
            else
            {
                minRangeText = resources.getString(GuideResources.bpmLevelIds[minLevel]);
            }

            String maxRangeText;
            if (maxLevel < 0)
            {
                maxRangeText = resources.getString(R.string.bpm_crit_poor_slow);
            }
            else
            {
                maxRangeText = resources.getString(GuideResources.bpmLevelIds[maxLevel]);
            }

            // Each half reads as a label followed by "(value,level name)", minimum first and
            // maximum second.
            headerInfo[5] = String.format("%s%s(%d,%s) %s(%d,%s)", yearMonthClause, minText, monthStats[0], minRangeText, maxText, monthStats[1], maxRangeText);
            minLevel = getRegularityLevel(monthStats[2]);
            maxLevel = getRegularityLevel(monthStats[3]);
            headerInfo[7] = String.format("%s%s(%d,%s) %s(%d,%s)", yearMonthClause, minText, monthStats[2], resources.getString(GuideResources.regularityLevelIds[minLevel]), maxText, monthStats[3], resources.getString(GuideResources.regularityLevelIds[maxLevel]));
        }
        else
        {
            headerInfo[5] = yearMonthClause + resources.getString(R.string.no_measure_result);
            headerInfo[7] = headerInfo[5];
        }

        //최근 10회 분석위치
        int validCount = 0;

        // Copies at most the first ten records, in records order.
        if (records != null)
        {
            for (int i = 0; i < records.length; i++)
            {
                recentBpm[validCount] = records[i].bpm;
                recentRegularity[validCount] = records[i].regularity;
                validCount++;

                if (validCount >= 10)
                {
                    break;
                }
            }
        }

        // buildAnalysisText needs ten values, so trend lines appear only with ten records; with 2
        // to 9 the month lines stay and no trend is shown, and with fewer than 2 the month lines
        // are blanked and a first-measurement or no-result line is added.
        if (validCount >= 2)
        {
            if (validCount < 10)
            {
                headerInfo[9] = null;
                headerInfo[10] = null;
            }
            else
            {
                if (langIndex == 1)
                {
                    headerInfo[9] = "최근 BPM 은 ";
                    headerInfo[10] = "최근 규칙도는 ";
                }
                else if (langIndex == 2)
                {
                    headerInfo[9] = "BPM 最近";
                    headerInfo[10] = "规律性 最近";
                }
                else
                {
                    headerInfo[9] = "The recent BPM value is ";
                    headerInfo[10] = "The recent Regularity value is ";
                }

                bpmRangeText = headerInfo[9];
                headerInfo[9] = bpmRangeText + buildAnalysisText(recentBpm, true);
                bpmRangeText = headerInfo[10];
                headerInfo[10] = bpmRangeText + buildAnalysisText(recentRegularity, false);
            }
        }
        else
        {
            headerInfo[5] = "";

            if (validCount == 1)
            {
                headerInfo[6] = resources.getString(R.string.first_measurement);
                headerInfo[8] = resources.getString(R.string.first_measurement);
            }
            else
            {
                headerInfo[6] = resources.getString(R.string.no_measure_result);
                headerInfo[8] = resources.getString(R.string.no_measure_result);
            }

            headerInfo[7] = "";
            headerInfo[9] = null;
            headerInfo[10] = null;
        }

        float textSize;
        float lineSpacing;

        // smaller text when extra hint lines and trend lines both have to fit
        if (headerInfo[2] != null && headerInfo[9] != null || headerInfo[4] != null && headerInfo[10] != null)
        {
            // && binds tighter than ||, so either section having both its hint and its trend line
            // switches both sections to 38-unit text with 43-unit spacing instead of 40 and 50.
            textSize = 38.0F * UiConstants.scaleY;
            lineSpacing = 43.0F * UiConstants.scaleY;
        }
        else
        {
            // In the roomier layout both blocks start 10 scaled units lower.
            bpmTextY += 10.0F * UiConstants.scaleY;
            regularityTextY += 10.0F * UiConstants.scaleY;
            textSize = 40.0F * UiConstants.scaleY;
            lineSpacing = 50.0F * UiConstants.scaleY;
        }

        textPaint.setTextSize(textSize);
        // The BPM result line takes the level color from getBpmColor, which is black for levels 0
        // to 3.
        textPaint.setColor(getBpmColor(bpmValue));
        tabCanvas.drawText(headerInfo[1], textX, bpmTextY, textPaint);
        // Two separate cursors are used: lines under the BPM result start at bpmTextY and lines
        // under regularity at regularityTextY. Each advances by lineSpacing only for lines that are
        // present.
        float motionBpmY = bpmTextY + lineSpacing;

        if (headerInfo[2] != null)
        {
            tabCanvas.drawText(headerInfo[2], textX, motionBpmY, textPaint);
            motionBpmY += lineSpacing;
        }

        textPaint.setColor(MeasureController.colorForValue((float)regularityValue));
        tabCanvas.drawText(headerInfo[3], textX, regularityTextY, textPaint);
        float motionRegularityY = regularityTextY + lineSpacing;

        if (headerInfo[4] != null)
        {
            tabCanvas.drawText(headerInfo[4], textX, motionRegularityY, textPaint);
            motionRegularityY += lineSpacing;
        }

        textPaint.setColor(0xff444444);
        // The month line goes under the BPM block and its regularity twin under the regularity
        // block.
        tabCanvas.drawText(headerInfo[5], textX, motionBpmY, textPaint);
        motionBpmY += lineSpacing;

        if (headerInfo[6] != null)
        {
            tabCanvas.drawText(headerInfo[6], textX, motionBpmY, textPaint);
            motionBpmY += lineSpacing;
        }

        tabCanvas.drawText(headerInfo[7], textX, motionRegularityY, textPaint);
        motionRegularityY += lineSpacing;

        if (headerInfo[8] != null)
        {
            tabCanvas.drawText(headerInfo[8], textX, motionRegularityY, textPaint);
            motionRegularityY += lineSpacing;
        }

        StringTokenizer commentTokens;

        if (headerInfo[9] != null)
        {

            // The trend text is split at the slash from buildAnalysisText: the first part, ending
            // in a comma, stays on this line and the advice goes on the next. Only the first two
            // slash-separated parts are drawn.
            commentTokens = new StringTokenizer(headerInfo[9]);
            headerInfo[9] = commentTokens.nextToken("/");
            headerInfo[11] = commentTokens.nextToken("/");

            tabCanvas.drawText(headerInfo[9], textX, motionBpmY, textPaint);
            tabCanvas.drawText(headerInfo[11], textX, motionBpmY + lineSpacing, textPaint);
        }

        if (headerInfo[10] != null)
        {
            commentTokens = new StringTokenizer(headerInfo[10]);
            headerInfo[10] = commentTokens.nextToken("/");
            headerInfo[11] = commentTokens.nextToken("/");
            tabCanvas.drawText(headerInfo[10], textX, motionRegularityY, textPaint);
            tabCanvas.drawText(headerInfo[11], textX, motionRegularityY + lineSpacing, textPaint);
        }


    }
}
