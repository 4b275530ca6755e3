/*
 * Loads the saved collages off the UI thread, then hands them to the activity. doInBackground
 * calls the activity's loadCollages. onPostExecute stores that list, clears the activity's task
 * reference, hides the progress dialog and rebuilds the grid. Cancelling follows the same steps
 * with a null list, so the empty state is shown.
 */
package com.dormerex.android;

import android.os.AsyncTask;

import java.util.ArrayList;

class CollageThumbnailTask extends AsyncTask {

	final OpenCollageViewControllerActivity activity;

	CollageThumbnailTask(final OpenCollageViewControllerActivity activity) {
		this.activity = activity;
	}


	protected ArrayList generateThumbnails(final Void... params) {
		return this.activity.loadCollages();
	}

	/**
	 * Stores the loaded collages and refreshes the grid.
	 */
	protected void onCollagesLoaded(final ArrayList collages) {
		this.activity.thumbnailTask = null;
		this.activity.collages = collages;
		this.activity.hideProgress();
		this.activity.reloadCollages();
	}


	@Override
	protected Object doInBackground(final Object[] params) {
		return generateThumbnails((Void[]) params);
	}

	@Override
	protected void onCancelled() {
		this.activity.thumbnailTask = null;
		this.activity.collages = null;
		this.activity.hideProgress();
		this.activity.reloadCollages();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(final Object rval) {
		onCollagesLoaded((ArrayList) rval);
	}

}
