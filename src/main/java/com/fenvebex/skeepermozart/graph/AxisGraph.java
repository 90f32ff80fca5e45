/*
 * Draws three numeric labels (start, middle, end) across the top of its own transparent bitmap.
 * setRange divides both bounds by 62.5 and truncates, so setRange(0, 1000) yields labels 0, 8 and
 * 16. createBitmap must run before drawLabels or clearCanvas, since both use the canvas it
 * creates.
 */
package com.fenvebex.skeepermozart.graph;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.fenvebex.skeepermozart.UiConstants;

public class AxisGraph {

	private Bitmap bitmap;
	
	private Canvas canvas;
	
	private Paint paint;
	
	private int minValue;
	
	private int maxValue;
	
	private int width;
	
	private int top;
	
	public AxisGraph(int top, int textColor) {
		minValue = 0;
		maxValue = 0;
		
		paint = new Paint();
		paint.setColor(textColor);
		paint.setTextSize((int)(40 * UiConstants.scaleY));
		paint.setAntiAlias(true);
		
		this.top = top;
	}
	
	public int getTop() {
		return top;
	}
	
	public void setRange(int startTime, int endTime) {
		minValue = (int)(startTime / 62.5f);
		maxValue = (int)(endTime / 62.5f);
	}
	
	@SuppressLint("DefaultLocale")
	public void drawLabels() {
		// Nothing is drawn while maxValue is 0, for example before setRange or when endTime is
		// below 62.5.
		if(maxValue > 0) {
			String minString = Integer.toString(minValue);
			String midString = Integer.toString((minValue + maxValue) / 2);
			String maxString = Integer.toString(maxValue);
			
			// ascent is negative, so this puts the baseline just below the top edge; the text's
			// ascent then fits above it, less 2 pixels.
			float y = -paint.ascent() - 2;
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(minString, 2, y, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(midString, width / 2, y, paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(maxString, width - 2, y, paint);
		}
	}
	
	public void createBitmap(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		// Width is taken from the bitmap so the middle and right labels line up with the actual
		// bitmap edges.
		this.width = bitmap.getWidth();
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void clearCanvas() {
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
	}
}
