/*
 * Every draw and touch passes the view's current width and height along, so the host maps
 * coordinates to its own content. Only the down, up, move and cancel actions are forwarded, and
 * each touch is reported as handled.
 */
package com.dormerex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * View that forwards drawing and touch events to its hosting context, which must be a TouchHandler.
 */
public class OnScreenDrawingView extends View {

	/**
	 * The host is cast to TouchHandler on every call, so a host that does not implement it fails
	 * with a ClassCastException on the first draw or touch.
	 */
	private Context host;

	public OnScreenDrawingView(Context context) {
		super(context);
		host = context;
	}

	public OnScreenDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		host = context;
	}

	public OnScreenDrawingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		host = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		((TouchHandler) host).draw(canvas, width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float touchX = event.getX();
		final float touchY = event.getY();
		// Actions other than these four, such as a second pointer going down, match no case and
		// are dropped, and the coordinates are always those of the first pointer.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			((TouchHandler) host).onTouchDown(getWidth(), getHeight(), new PointF(touchX, touchY));
			break;
		case MotionEvent.ACTION_UP:
			((TouchHandler) host).onTouchUp(getWidth(), getHeight(), new PointF(touchX, touchY));
			break;
		case MotionEvent.ACTION_MOVE:
			((TouchHandler) host).onTouchMove(getWidth(), getHeight(), new PointF(touchX, touchY));
			break;
		case MotionEvent.ACTION_CANCEL:
			((TouchHandler) host).onTouchCancel(getWidth(), getHeight(), new PointF(touchX, touchY));
			break;
		}
		// Returning true after ACTION_DOWN keeps this view receiving the rest of the gesture.
		return true;
	}
}
