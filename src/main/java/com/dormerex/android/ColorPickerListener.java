/*
 * Applies the color chosen in the color picker as the collage's plain background. Cancelling
 * leaves everything as it was.
 */
package com.dormerex.android;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickerListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
	final CollageCreatorControllerActivity activity;
	ColorPickerListener(final CollageCreatorControllerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(final AmbilWarnaDialog dialog) {
		// cancel pressed
	}
	
	@Override
	public void onOk(final AmbilWarnaDialog dialog, final int color) {
		// set background color
		this.activity.markCollageDirty();
		this.activity.collage.backgroundColor = color;
		// Picking a color clears the background flag, path and bitmap, so only the solid color
		// remains to draw.
		this.activity.collage.hasBackground = false;
		this.activity.collage.backgroundPath = null;
		this.activity.collage.backgroundBitmap = null;
		this.activity.invalidateDrawingView();
	}
}
