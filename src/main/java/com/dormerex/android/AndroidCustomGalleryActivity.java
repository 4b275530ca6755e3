/*
 * Shows the device's external images in a grid so the user can pick several and return their file
 * paths. onCreate queries the media store for each image's id and file path, newest first, and
 * gives that cursor to a GalleryCursorAdapter. Item clicks toggle selection inside that adapter,
 * and the select button later reads the adapter's selected paths. The result stays canceled until
 * the select button replaces it.
 */
package com.dormerex.android;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;

/**
 * class to select picture from custom gallery
 */
public class AndroidCustomGalleryActivity extends Activity {

	public GalleryCursorAdapter adapter;
	public GridView gridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiimageselect);

		//change result code and intent
		setResult(Activity.RESULT_CANCELED, getIntent());

		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

		//newest images first
		final Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				"_id desc");
		// Both listeners reach this adapter through the activity, so it must be assigned before
		// the grid can deliver clicks.
		this.adapter = new GalleryCursorAdapter(this, this, cursor, true);
		this.gridView = (GridView) findViewById(R.id.PhoneImageGrid);
		this.gridView.setAdapter(this.adapter);
		this.gridView.setOnItemClickListener(new GalleryItemClickListener(this));
		
		final Button selectBtn = (Button) findViewById(R.id.selectBtn);
		selectBtn.setOnClickListener(new GallerySelectListener(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
