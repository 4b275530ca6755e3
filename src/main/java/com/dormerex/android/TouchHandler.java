package com.dormerex.android;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * Receives touch events with the mode and finger count, and draws its own overlay.
 */
public interface TouchHandler {
	public void onTouchDown(int mode,  int finger_count, PointF point);
	public void draw(Canvas canvas, int width, int height);
	public void onTouchMove(int mode,  int finger_count, PointF point);
	public void onTouchUp(int mode,  int finger_count, PointF point);
	public void onTouchCancel(int mode,  int finger_count, PointF point);
}
