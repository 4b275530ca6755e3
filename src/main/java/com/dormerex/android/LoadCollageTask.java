/*
 * Reads a saved collage design by id in the background, rebuilds the collage with its bitmaps, and
 * installs it and its id on the creator activity. The controls are updated in either case.
 */
package com.dormerex.android;

import android.os.AsyncTask;

import com.dormerex.util.FileStorage;
import com.dormerex.layout.Collage;

import java.util.HashMap;
import java.util.Map;

class LoadCollageTask extends AsyncTask<String, Integer, Map> {

	final CollageCreatorControllerActivity act;
	
	LoadCollageTask(CollageCreatorControllerActivity act) {
		this.act = act;
	}
	
	@Override
	protected Map doInBackground(String... collageIds) {
		String collageId = collageIds[0];
		
		byte[] bb = FileStorage.readDesign(act, collageId);
		Collage collage = Collage.fromBytes(act, bb, collageId);
		// When no collage can be built, this returns null, and onPostExecute then starts a fresh
		// collage through initCollage.
		if (collage == null) return null;
		Collage.loadBitmaps(collage);
		Map retMap = new HashMap();
		retMap.put("collage", collage);
		retMap.put("collageId", collageId);
		return retMap;
	}
	
	@Override
	protected void onPostExecute(Map result) {
		act.dismissProgress();
		
		if (result != null) {
			act.collage = (Collage) result.get("collage");
			act.collageId = (String) result.get("collageId");
			act.invalidateDrawingView();
		} else {
			act.initCollage();
		}
		act.updateControls();
	}
	
}
