/*
 * Returns the gallery's selected photo paths when the select button is pressed. The paths are
 * copied from the adapter's set into a list and put on the activity's own intent as an OK result.
 * With nothing selected it only shows a toast, and the gallery stays open.
 */
package com.dormerex.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

class GallerySelectListener implements View.OnClickListener  {
	
	final AndroidCustomGalleryActivity activity;
	
	GallerySelectListener(final AndroidCustomGalleryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		
		final Intent data = this.activity.getIntent();
		final ArrayList<String> photoPathArray = new ArrayList<String> ();
		if (this.activity.adapter != null && this.activity.adapter.selectedPaths != null) {
			// The list follows the set's iteration order, not the order in which photos were
			// picked.
			for (String photoPath : this.activity.adapter.selectedPaths) {
				photoPathArray.add(photoPath);
			}
		}
		if (photoPathArray.isEmpty()) {
			Toast toast = Toast.makeText(this.activity.getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG);
			toast.show();
		} else {
			data.putStringArrayListExtra("com.dormerex.android.AndroidCustomGalleryActivity.SELECTED_PICTURES", photoPathArray);
			this.activity.setResult(Activity.RESULT_OK, data);
			this.activity.finish();
		}					
	}

}
