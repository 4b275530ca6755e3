/*
 * Adds pictures from a list of file paths to the collage creator on a background thread, then
 * dismisses the progress display and redraws the drawing view.
 */
package com.dormerex.android;

import android.os.AsyncTask;

import java.util.ArrayList;

class AddPicturesTask extends AsyncTask<ArrayList, Integer, Void> {

	final CollageCreatorControllerActivity act;
	
	AddPicturesTask(CollageCreatorControllerActivity act) {
		this.act = act;
	}
	
	@Override
	protected Void doInBackground(ArrayList... imagesToMove) {
		act.addPicturesFromPaths(imagesToMove[0]);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		act.dismissProgress();
		act.invalidateDrawingView();
	}
	
}
