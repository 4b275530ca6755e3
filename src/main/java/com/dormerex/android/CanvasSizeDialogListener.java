/*
 * Maps the chosen row of a canvas-size dialog to a fixed pixel size on the collage activity. Rows
 * outside 0 to 5 do nothing.
 */
package com.dormerex.android;

import android.content.DialogInterface;

class CanvasSizeDialogListener implements android.content.DialogInterface.OnClickListener {
	final CollageCreatorControllerActivity activity;

	CanvasSizeDialogListener(final CollageCreatorControllerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
		case 0:
			// Square
			this.activity.resizeCollage(800, 800);
			break;
		case 1:
			// 4:3
			this.activity.resizeCollage(800, 600);
			break;
		case 2:
			// 7:5
			this.activity.resizeCollage(840, 600);
			break;
		case 3:
			// A4
			this.activity.resizeCollage(840, 594);
			break;
		case 4:
			// 3:2
			this.activity.resizeCollage(840, 560);
			break;
		// After the 851 by 315 resize, the collage is switched to landscape whenever its width
		// still ends up below its height.
		case 5:
			this.activity.resizeCollage(851, 315);
			if (this.activity.collage.width < this.activity.collage.height) {
				this.activity.switchOrientation();
			}
			break;
		}
	}
}
