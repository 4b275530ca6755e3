/*
 * Draws a hue strip stretched over the whole view, with a cursor bitmap at the height of the
 * current hue. setColor copies a color in as an HSV array and asks for a redraw; only the hue
 * affects drawing.
 */
package yuku.ambilwarna;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dormerex.android.R;

public class HueView extends View {
	/**
	 * Hue, saturation and value at indexes 0, 1 and 2.
	 */
	final float[] hsv = new float[3];
	Bitmap cursorImage, hueImage;

	public HueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupImages(context);
	}

	public HueView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		setupImages(context);
	}

	public HueView(Context context) {
		this(context, null);
		setupImages(context);
	}

	
	private float getHue() {
		return this.hsv[0];
	}

	private float getSat() {
		return this.hsv[1];
	}

	private float getVal() {
		return this.hsv[2];
	}

	private void setHue(float hue) {
		this.hsv[0] = hue;
	}

	private void setSat(float sat) {
		this.hsv[1] = sat;
	}

	private void setVal(float val) {
		this.hsv[2] = val;
	}
	
	private void setupImages(Context context) {
		cursorImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ambilwarna_cursor);
		hueImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ambilwarna_hue);
	}
	
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(hueImage != null) {
			// A null source rectangle draws the whole bitmap, scaled to the view's bounds.
			canvas.drawBitmap(hueImage, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
		
		if(cursorImage != null) {
			// hue runs from the bottom (0) to the top (360); a hue of 0 is drawn at the top
			float hueY = getHeight() - getHue() * getHeight() / 360f;
			hueY = hueY == getHeight() ? 0.f : hueY;
			// Subtracting half the cursor height centers the cursor vertically on hueY.
			canvas.drawBitmap(cursorImage, 0.f, hueY - cursorImage.getHeight() / 2f, null);
		}
	}
	
	void setColor(float[] hsv2) {
		this.hsv[0] = hsv2[0];
		this.hsv[1] = hsv2[1];
		this.hsv[2] = hsv2[2];
		// Schedules onDraw so the cursor moves to the new hue.
		invalidate();
	}
}
