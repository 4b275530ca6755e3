/*
 * Holds the two image views of one gallery cell.
 */
package com.dormerex.android;

import android.widget.ImageView;

class GalleryViewHolder {

	final AndroidCustomGalleryActivity activity;

	GalleryViewHolder(final AndroidCustomGalleryActivity activity) {
		super();
		this.activity = activity;
	}

	ImageView thumbnail;
	ImageView selectedMark;

}
