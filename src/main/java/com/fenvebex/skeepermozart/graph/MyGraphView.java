/*
 * Renders measured samples into an off-screen bitmap that onDraw copies to the screen. An axis
 * strip is always drawn, and one of two waveform graphs, chosen by graph mode, is overlaid with an
 * optional cursor line. The visible window of samples is kept as offset and width, with scale as
 * pixels per sample. Scrolling, pinch zoom, cursor jumps and live drawing all change that window
 * and then clear, rebuild and redraw the graphs in that order. Live drawing runs between
 * startDrawing and stopDrawing: onSampleCount records the sample total and wakes any thread
 * waiting on drawLock, which catches up through a playback listener and redraws.
 */
package com.fenvebex.skeepermozart.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.SoundEngine;

public class MyGraphView extends SurfaceView
    implements GestureDetector.OnGestureListener,
               ScaleGestureDetector.OnScaleGestureListener,
               SurfaceHolder.Callback,
               View.OnTouchListener {
  
  Context context;
  SurfaceHolder surfaceHolder;
  
  /** 그래프 이미지에 그리는 캔버스 */
  Canvas canvas;
  
  /** 그래프에 대한 이미지 */
  Bitmap bitmap;
  
  private int graphHeight;

  public WaveformGraph defaultGraph, alternateGraph;
  private WaveformGraph overlayGraph;
  
  AxisGraph baseGraph;
  
  /**
   * Static, so every instance shares one window start; initView and startDrawing reset it to 0.
   */
  public static int offset = 0;
  public int width, pixelWidth = -1, pixelHeight = 0;
  public int lastValue = 0, minValue = 0, selectionStart = 0, selectionEnd = 0;
  protected int maxValue = 1;
  
  /**
   * Pixels per sample, derived as pixelWidth divided by the current sample span.
   */
  public float scale;

  public int graphMode = -1;
  private int flagMode = 0;
  
  private boolean running = false;
  public float cursorX = -1;
  private Paint linePaint;
  private boolean scrolling = false;
  
  public String labelText = "";
  public String unitText = "";
  
  int pinchStart, pinchWidth;
  
  public MyGraphView(Context context) {
    super(context);
    
    if (!isInEditMode()) {
      initView(context);
    }
  }

  public MyGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    
    if (!isInEditMode()) {
      initView(context);
    }
  }

  public MyGraphView(Context context, AttributeSet attrs) {
    super(context, attrs);

    if (!isInEditMode()) {
      initView(context);
    }
  }
  
  /**
   * Sleeps on drawLock until notified, then returns if drawing has stopped or else draws what is
   * pending. A notify sent while this thread is inside drawPending is not remembered, so those
   * samples are drawn on the next signal.
   */
  final void waitForDrawSignal() {
    do {
      synchronized (drawLock) {
        try {
          drawLock.wait();
        } catch (InterruptedException exception) {
          // An interrupt is only printed; the loop still checks running and carries on.
          exception.printStackTrace();
        }
      }
      
      if (!running) return;
      drawPending();
    } while (running);
  }
  
  /**
   * 측정 데이터로 그래프를 다시 만든다.
   */
  public void refreshRange() {
    // Sets maxValue, and with it scale, to the full sample count before both graphs take the full
    // arrays.
    setMaxValue(SoundEngine.frameCount);
    defaultGraph.setSamples(SoundEngine.heartRates, SoundEngine.frameCount);
    alternateGraph.setSamples(SoundEngine.levelHistory, SoundEngine.frameCount);
  }
  
  public void setRange(int start, int end) {
    offset = start;
    width = end - start;
    // E.g. a pixelWidth of 960 over the range 0 to 250 gives 3.84 pixels per sample.
    scale = (float)pixelWidth / width;
    baseGraph.setRange(start, end);
  }
  
  /**
   * MyGraphView를 위한 초기화 함수
   */
  public void initView(Context c) {
    setLayerType(View.LAYER_TYPE_HARDWARE, null);
    
    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);
    
    offset = 0;
    context = c;
    
    this.setOnTouchListener(this);
    scaleDetector = new ScaleGestureDetector(context, this);
    gestureDetector = new GestureDetector(context, this);

    WaveformGraph.init(context);
    
    // Screen sizes are the design values 960, 585 and 645 multiplied by the UiConstants factors;
    // the axis strip starts 2 pixels below the graph area.
    int w = (int) (UiConstants.scaleX * 960);
    graphHeight = (int) (UiConstants.scaleY * 585);
    
    pixelWidth = w;
    pixelHeight= (int) (UiConstants.scaleY * 645);

    if (bitmap == null) {
      bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight,
          Bitmap.Config.ARGB_8888);
      canvas = new Canvas(bitmap);
    }

    defaultGraph = new WaveformGraph(0, graphHeight, 0, AppSettings.defaultGraphColor);
    defaultGraph.createBitmap(w, graphHeight);
    alternateGraph = new WaveformGraph(0, graphHeight, 0, AppSettings.alternateGraphColor);
    alternateGraph.createBitmap(w, graphHeight);
    
    baseGraph = new AxisGraph(graphHeight + 2, 0xFF999999);
    baseGraph.createBitmap(w, (int) (UiConstants.scaleY * 60));
    
    linePaint = new Paint();
    linePaint.setColor(0xFF0000FF);
    
    // graphMode starts at -1, so this call always takes the change path, selecting the overlay and
    // doing the first redraw; it must follow creation of the bitmap and graphs.
    setGraphMode(17);
  }
  
  public void onTouchEnd(MotionEvent event) {
  }
  
  public void setScrollLocked(boolean locked) {
    scrollLocked = locked;
  }
  
  /**
   * 2D 그래프 모드 설정
   */
  public void setGraphMode(int mode) {
    // Mode 16 overlays defaultGraph and 17 overlays alternateGraph; any other value keeps the
    // current overlay but is still stored and redrawn.
    if (graphMode != mode) {
      switch (mode) {
        case 16:
          overlayGraph = defaultGraph;
          break;
          
        case 17:
          overlayGraph = alternateGraph;
          break;
      }
      
      graphMode = mode;
      clearOverlay();
      updateGraphs();
      redraw();
    }
  }
  
  public void updateGraphs() {
    baseGraph.setRange(offset, offset + width);
    baseGraph.drawLabels();
    if(overlayGraph != null) overlayGraph.drawWindow(offset, width);
  }
  
  /**
   * 커서 위치가 화면 가운데에 오도록 스크롤한다.
   */
  public void scrollToCursor(int cursor) {
    // Centres the cursor, clamped at both ends: with width 250 and maxValue 1000, cursor 600 gives
    // offset 475 and cursor 950 gives 750. A data set shorter than the window starts at 0.
    int halfWidth = width / 2;
    if (maxValue < width) offset = 0;
    else {
      if (cursor <= halfWidth) offset = 0;
      else offset = cursor - halfWidth;
      
      if (cursor > maxValue - halfWidth) offset = maxValue - width;
    }

    clearOverlay();
    updateGraphs();
    
    // cursorX is in pixels relative to the window, and redraw skips the line when it is 0 or less.
    cursorX = (cursor - offset) * scale;
    redraw();
  }
  
  /**
   * 2D GraphView의 캔버스를 리셋합니다.
   */
  public void clearOverlay() {
    baseGraph.clearCanvas();
    if (overlayGraph != null) overlayGraph.clearCanvas();
  }
  
  /**
   * 캔버스에 bitmap 을 덧붙입니다.
   */
  public void redraw() {
    canvas.drawColor(0xFFFFFFFF);
    
    // base graph is always visible
    canvas.drawBitmap(baseGraph.getBitmap(), 0, baseGraph.getTop(), null);
    
    if (overlayGraph != null) {
      canvas.drawBitmap(overlayGraph.getBitmap(), 0, overlayGraph.getTop(),
          null);
    }
    
    // cursor
    if (cursorX > 0) {
      canvas.drawLine(cursorX, 2, cursorX, graphHeight - 2, linePaint);
    }
    
    // postInvalidate can be called off the UI thread, which matters because drawPending redraws
    // from whichever thread calls it; onDraw then copies the bitmap.
    postInvalidate();
  }

  Object drawLock = new Object();
  Thread drawThread = null;
  public void startDrawing() {
    // Mode 16 drives progress through modeHandler; every other mode uses graphHandler.
    switch (graphMode) {
      case 16:
        activeHandler = modeHandler;
        break;
      default:
        activeHandler = graphHandler;
        break;
    }
    
    cursorX = 0;
    offset = 0;
    pendingCount = 0;
    drawnCount = 0;
    running = true;
    // Live drawing always starts on a 250-sample window.
    setRange(0, 250);

    clearOverlay();
    if (overlayGraph != null) overlayGraph.beginScale(scale);
    baseGraph.drawLabels();

    // 분기 그래프 분주용쓰레드시작
    drawThread = new Thread(new RedrawTask(this), "Drawing Thread");
    drawThread.start();
  }
  
  public void stopDrawing() {
    // Cleared before the notify so the woken thread sees it and leaves its loop.
    running = false;
    
    // 현재분기된 그래프쓰레드에시그널을준다.
    synchronized (drawLock) {
      drawLock.notify();
    }
    
    if (overlayGraph != null) overlayGraph.endScale();
    // make sure all the samples are drawn.
    if (pendingCount > 250) {
      refreshRange();
      clearOverlay();
      updateGraphs();
      redraw();
      scale = (float) pixelWidth / width;
    }
  }
  
  public synchronized void onSampleCount(int totalSamples) {
    // Once past 250 samples, each call slides the window one sample to the right.
    if (totalSamples > 250) offset++;
    
    if (drawThread != null) {
      pendingCount = totalSamples;
      synchronized(drawLock) {
        drawLock.notify();
      }
    }
    else  {
      redraw();
    }
  }
  
  private int pendingCount;
  private int drawnCount;
  
  public synchronized void drawPending() {
    // Up to 250 samples, drawnCount catches up one index at a time: from 0 with 3 pending, onSeek
    // gets 1 and 2 and drawnCount ends at 3. Redraws happen only when SoundEngine.frameCount is
    // odd.
    if (pendingCount <= 250) {
      while (drawnCount < pendingCount) {
        if (drawnCount > 0) {
          activeHandler.onSeek(drawnCount);
        }
        drawnCount++;
      }
      
      if((SoundEngine.frameCount & 1) == 1)
        redraw();
    } else {
      
      if((SoundEngine.frameCount & 1) == 1) {
        // Past 250 samples only the latest total is passed on, and drawnCount does not advance.
        activeHandler.onProgress(pendingCount);
        redraw();
      }
    }
  }
  
  public int getFlagMode() {
    return flagMode;
  }

  ScaleGestureDetector scaleDetector;
  GestureDetector gestureDetector;

  PlaybackListener modeHandler = new FirstChannelListener(this);
  PlaybackListener graphHandler = new SecondChannelListener(this);
  /**
   * Replaced by startDrawing according to graph mode.
   */
  PlaybackListener activeHandler = modeHandler;
  
  private boolean scrollLocked = true;
  
  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawBitmap(bitmap, 0, 0, null);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  /**
   * 2D 그래프 확대/축소 함수
   */
  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    if(running)
      return false;
    
    // Returning false leaves the event unhandled, which keeps the detector's factor relative to
    // the gesture start; that is why the new width is derived from the pinch snapshot rather than
    // the current width.
    float ratio = detector.getScaleFactor();
    float newWidth = pinchWidth / ratio;
    // center is the window centre at pinch start; e.g. start 100, width 500 and factor 2 give
    // offset 225 and width 250.
    float pinchEnd = pinchStart + pinchWidth;
    float center = pinchEnd - pinchWidth / 2.0f;

    if(newWidth < 250) { // can't be smaller than 250 samples
      return false;
    }
    
    float newStart = center - newWidth / 2;
    float newEnd = center + newWidth / 2;

    offset = (int) newStart;
    if (offset < 0) offset = 0;
    width = (int) newEnd - offset;
    // Keeps the window end below maxValue.
    if (offset + width >= this.maxValue) width = this.maxValue - offset - 1;
    scale = (float) pixelWidth / width;
    clearOverlay();
    updateGraphs();
    redraw();
    return false;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    // Snapshot of the window at gesture start that onScale scales from.
    pinchStart = offset;
    pinchWidth = width;
    return true;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2,
      float distanceX, float distanceY) {
    // scrollLocked is set in measuring mode (MeasureFragment.measuringMode), so the measure view
    // never scrolls and the playback view does.
    if (scrollLocked || SoundEngine.getState() == 2 ||
        running || scrolling)
      return true;
    
    // distanceX pixels are turned into samples by width/pixelWidth: with width 500 over 1000
    // pixels, a 40-pixel drag moves 20 samples, and a positive distance moves the window later.
    offset = (int) ((float) width / pixelWidth * distanceX + offset);
    
    if (offset < 0) offset = 0;
    // The end is clamped to maxValue first and the start to 0 after, so data shorter than the
    // window starts at 0.
    if (offset + width >= this.maxValue) {
      offset = this.maxValue - width;
      if (offset < 0) offset = 0;
    }
  
    clearOverlay();
    updateGraphs();
    redraw();
    return true;
  }
  
  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width,
      int height) {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // SurfaceView skips onDraw by default; clearing this flag lets onDraw copy the bitmap.
    setWillNotDraw(false);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }
  
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Both detectors see every event before their results are combined, so a pinch and a scroll
    // are tracked in parallel.
    boolean scaleHandled = scaleDetector.onTouchEvent(event);
    boolean gestureHandled = gestureDetector.onTouchEvent(event);
    
    if (event.getAction() == MotionEvent.ACTION_UP)
      onTouchEnd(event);
    
    return scaleHandled | gestureHandled;
  }

  public void setMaxValue(int v) {
    maxValue = v;
    
    // With no pixel width yet, this gives one pixel per sample; otherwise, e.g., 960 pixels over
    // 4800 samples gives scale 0.2.
    if (pixelWidth < 0) pixelWidth = maxValue;
    scale = (float) pixelWidth / maxValue;
  }
  
  public void setFlagMode(int m) {
    flagMode = m;
  }
  
  public void setOffset(int o) {
    offset = o;
  }
  
  public void setWidth(int w) {
    width = w;
  }
}
