package com.dormerex.android;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * Receives touch events with the drawing view's width and height, and draws its own overlay.
 */
public interface TouchHandler {
	public void onTouchDown(int width, int height, PointF point);
	public void draw(Canvas canvas, int width, int height);
	public void onTouchMove(int width, int height, PointF point);
	public void onTouchUp(int width, int height, PointF point);
	public void onTouchCancel(int width, int height, PointF point);
}
