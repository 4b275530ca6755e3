/*
 * Feeds a grid with one center-cropped thumbnail per saved collage. It reads the activity's
 * collages list on every call, so it shows whatever list the activity holds at that moment.
 */
package com.dormerex.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dormerex.util.CollageItem;

public class CollageThumbnailAdapter extends BaseAdapter {
	final OpenCollageViewControllerActivity activity;

	public CollageThumbnailAdapter(final OpenCollageViewControllerActivity activity, final Context c) {
		super();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return this.activity.collages.size();
	}

	@Override
	public Object getItem(final int position) {
		// The position itself is returned, not a collage; callers that need the item read the
		// activity's list.
		return position;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	// create a new ImageView for each item referenced by the Adapter
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ImageView imageView;
		// Recycled views are reused as they are, and only new ones get the 140 by 140 size and the
		// crop scaling.
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(this.activity);
			imageView.setLayoutParams(new AbsListView.LayoutParams(140, 140));
			imageView.setAdjustViewBounds(false);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}

		// The position runs from zero to one less than getCount, which is the size of this same
		// list.
		final CollageItem collageItem = this.activity.collages.get(position);
		imageView.setImageBitmap(collageItem.thumbnail);
		return imageView;
	}
}
