/*
 * Renders the activity's collage off the UI thread: mode 1 renders large, modes 2 and 3 render
 * full size, and any other mode gives null. Only the bitmap from mode 2 is passed on, to
 * shareBitmap.
 */
package com.dormerex.android;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class RenderCollageTask extends AsyncTask<Integer, Integer, Bitmap> {
	private int mode;
	final CollageCreatorControllerActivity act;
	
	RenderCollageTask(CollageCreatorControllerActivity act) {
		this.act = act;
	}
	
	@Override
	protected Bitmap doInBackground(Integer...modes) {
		
		Bitmap bm = null;
		// Mode is kept in a field because onPostExecute receives only the bitmap.
		mode = modes[0];
	    switch (mode) {
		case 1:
			bm = act.collage.renderLarge();
			break;
		case 2:
			bm = act.collage.renderFull();
			break;
		case 3:
			bm = act.collage.renderFull();
			break;
		}

	    return bm;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		
		switch (mode) {
		case 2:
			act.shareBitmap(result); 
			break;
		}
	}
	
}
