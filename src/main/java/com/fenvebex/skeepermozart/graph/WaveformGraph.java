/*
 * Plots short sample arrays as polylines on its own bitmap, one x unit per sample, with the sample
 * value as height. When AppSettings.showHbind is set, samples with a positive beat marker also get
 * a tick and text labels. drawWindow wraps drawSamples in beginScale and endScale, which fit the
 * window to the bitmap width and flip y so values grow upward. createBitmap must run before
 * drawing, and init must run before markers are shown, since labelPaint is static and set only
 * there.
 */
package com.fenvebex.skeepermozart.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.fenvebex.skeepermozart.UiConstants;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.SoundEngine;

public class WaveformGraph {

	protected Bitmap bitmap;
	
	protected Canvas canvas;
	
	protected float scale;
	
	private short[] samples;
	
	protected Paint paint;

    private static Paint labelPaint;

	private int top;

	private int height;

    /**
     * The last labeled marker value; it is static, so it carries across calls and instances.
     */
    private static int lastValue;

	public WaveformGraph(int top, int height, int centerRange, int color) {
		samples = null;
		paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(1.2f);
		this.height = height;
		this.top = top;
	}
	
	public static void init(Context res) {
        labelPaint = new Paint();
        labelPaint.setColor(Color.argb(255, 100, 248, 96));
        labelPaint.setStrokeWidth(3.0f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(16.0f);
    }
	
	public int getTop() {
		return top;
	}
	
	/**
	 * Scales x by s and flips y. After translate(0, -height) in the flipped space, a value v lands
	 * height - v pixels from the top, so 50 on a 200 px graph is row 150. Must be paired with
	 * endScale, which restores the saved state.
	 */
	public void beginScale(float s) {
        scale = s;
		canvas.save();
		canvas.scale(s, -1.0f);
		canvas.translate(0.0f, -height);
	}
	
	public synchronized void drawWindow(int start, int count) {
		// Fits count samples across the bitmap: 300 samples on 600 px give s = 2.
		beginScale((float)bitmap.getWidth()/count);
		drawSamples(samples, start, count);
		endScale();
	}	
	
	public void drawSegment(final short[] buffer, final int pos)
    {
        Canvas c = this.canvas;
        Paint p = this.paint;
        if(pos > 0) {
            c.drawLine(pos - 1, (float)(buffer[pos - 1]), (float)pos, (float)(buffer[pos]), p);
        }
    }
	
	public synchronized void drawSamples(final short[] buffer, final int start, int count) {
        if(buffer == null) {
            return;
        }

        Canvas c = this.canvas;
        Paint p = this.paint;
        // Drawing stops at the buffer end: start 100 and count 50 on a 120-sample buffer draw
        // lines for i from 100 to 118, at x 0 to 19.
        final int stop = Math.min(start + count, buffer.length);
        int value1 = 0, value2 = 0;

        for(int i = start; i < stop - 1; ++i) {
            // x is relative to start, so the window begins at the left edge.
            c.drawLine(i - start, (float)buffer[i], i - start + 1, (float)buffer[i + 1], p);

            if(AppSettings.showHbind) {
	        	// Only positive markers are labeled, so the top bit is clear and value2 from the
	        	// arithmetic shift lies between 0 and 127.
	        	if(SoundEngine.beatMarkers[i] > 0) {
	        		// marker packs the value in the low 16 bits and two extra bytes above it
	        		value1 = (SoundEngine.beatMarkers[i] >> 16) & 0xFF;
	        		value2 = (SoundEngine.beatMarkers[i] >> 24);
	        		
	                if(value1 > 0 && value1 < 100) {
	                    // A drop of 5 or more from the previous labeled value1 makes the tick red,
	                    // otherwise green; 80 followed by 74 is red. Values outside 1 to 99 get
	                    // green. This color is used only for the tick, and the text colors are set
	                    // below.
	                    if((lastValue - value1) >= 5)
	                    	labelPaint.setColor(Color.argb(255, 200, 48, 96));
	                    else
	                    	labelPaint.setColor(Color.argb(255, 100, 208, 96));
	                }
	                else {
	                	labelPaint.setColor(Color.argb(255, 100, 208, 96));
	                }
	                
	                float y = buffer[i];
	                float textOffset;
	        		// Markers above 560 scaled px are pinned there, and their labels go 30 px
	        		// below instead of 30 px above.
	        		if(y > (560.0f * UiConstants.scaleY)) {
	        			y = 560.0f * UiConstants.scaleY;
	        			textOffset = -30.0f;
	        		}
	        		else {
	        			textOffset = 30.0f;
	        		}

	        		c.drawLine(i - start, y - 10.0f, i - start, y, labelPaint);
                    
	            	c.save();
	                // Flipping y back makes the text upright, which is why the y coordinates
	                // passed to drawText are negated.
	                c.scale(1.0f, -1.0f);
	                
	        		labelPaint.setColor(Color.argb(255, 100, 148, 96));
	                // The low 16 bits are drawn 20 px beyond the value label. In baby mode only
	                // value1 is shown, otherwise value1 and value2 separated by a comma.
	                c.drawText(String.format("%d", SoundEngine.beatMarkers[i] & 0xFFFF), i - start, -1.0f * (y + textOffset + 20.0f), labelPaint);
	                labelPaint.setColor(Color.argb(180, 121, 0, 242));
                    if(BabyProfile.isBabyMode()) {
                        c.drawText(String.format("%d",  value1), i - start , (textOffset + y) * -1.0f, labelPaint);
                    }
                    else {
                        c.drawText(String.format("%d,%d", value1, value2), i - start , (textOffset + y) * -1.0f, labelPaint);
                    }
                    c.restore();
	                // Only labeled markers update lastValue, so each comparison is with the
	                // previous labeled marker.
	                lastValue = value1;
	        	}
        	}
        }
	}
	
	public void endScale() {
		canvas.restore();
	}
	
	public void createBitmap(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}
	
	public final Bitmap getBitmap() {
		return bitmap;
	}
	
	public void setSamples(short[] samples, int count) {
		this.samples = samples;
	}
	
	/**
	 * Does nothing before createBitmap.
	 */
	public void clearCanvas() {
		if(canvas != null) {
			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		}
	}
}
