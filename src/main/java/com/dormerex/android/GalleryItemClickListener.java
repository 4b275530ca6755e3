package com.dormerex.android;

import android.view.View;
import android.widget.AdapterView;

/**
 * Routes grid taps to the adapter's selection toggle.
 */
class GalleryItemClickListener implements AdapterView.OnItemClickListener {

	final AndroidCustomGalleryActivity activity;

	GalleryItemClickListener(final AndroidCustomGalleryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// when image of a cell is clicked , it will toggle between selected and unselected
		this.activity.adapter.toggleSelection(view, position);

	}

}
