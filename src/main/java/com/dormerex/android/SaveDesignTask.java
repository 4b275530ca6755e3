/*
 * Saves the creator activity's current collage design on a background thread, with no result and
 * no UI step afterward.
 */
package com.dormerex.android;

import android.os.AsyncTask;

class SaveDesignTask extends AsyncTask<Void, Integer, Void> {

	final CollageCreatorControllerActivity act;
	
	SaveDesignTask(CollageCreatorControllerActivity act) {
		this.act = act;
	}
	
	@Override
	protected Void doInBackground(Void... voids) {
		act.saveCurrentCollageDesign();
		return null;
	}

}
