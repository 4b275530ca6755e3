/*
 * Binds media-store image rows to grid cells and tracks which file paths the user has selected.
 * Each cell carries a GalleryViewHolder tag holding its thumbnail and selection mark. Binding
 * reads the row's id and path, shows the mark when that path is in selectedPaths, and loads a
 * micro thumbnail by id. toggleSelection moves the cursor to the clicked position, flips that path
 * in the set and updates the mark at once.
 */
package com.dormerex.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import java.util.HashSet;

public class GalleryCursorAdapter extends CursorAdapter {

	final AndroidCustomGalleryActivity activity;
	/**
	 * Selection is keyed by file path, not by grid position, so a recycled cell shows the mark
	 * only when its current row's path is selected. The select button returns exactly these paths.
	 */
	public HashSet<String> selectedPaths;
	private LayoutInflater inflater;

	public GalleryCursorAdapter(final AndroidCustomGalleryActivity activity, final Context context, final Cursor c, final boolean autoRequery) {
		super(context, c, autoRequery);
		this.activity = activity;
		this.selectedPaths = new HashSet<String>();
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void bindThumbnail(final Context context, final Cursor cursor, final View view) {

		final GalleryViewHolder holder = (GalleryViewHolder) view.getTag();

		// The column indexes come from the _ID and DATA columns that the gallery's projection
		// requests.
		final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
		final String photoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

		// show the image selected symbol

		if (this.selectedPaths.contains(photoPath)) {
			holder.selectedMark.setVisibility(View.VISIBLE);
		} else {
			holder.selectedMark.setVisibility(View.GONE);
		}

		// get bitmap and draw on ImageView
		holder.thumbnail.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(this.activity.getApplicationContext().getContentResolver(), id,
				MediaStore.Images.Thumbnails.MICRO_KIND, null));

	}

	public void toggleSelection(final View view, final int position) {

		final GalleryViewHolder holder = (GalleryViewHolder) view.getTag();
		// The cursor is moved to the clicked row so that the path read below belongs to the
		// clicked cell.
		getCursor().moveToPosition(position);

		final int pathIdx = getCursor().getColumnIndex(MediaStore.Images.Media.DATA);
		final String photoPath = getCursor().getString(pathIdx);
		// For example, a first click on a path adds it and shows the mark, and a second click
		// removes it and hides the mark.
		if (this.selectedPaths.contains(photoPath)) {
			this.selectedPaths.remove(photoPath);
			holder.selectedMark.setVisibility(View.GONE);
		} else {
			this.selectedPaths.add(photoPath);
			holder.selectedMark.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		bindThumbnail(context, cursor, view);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

		final GalleryViewHolder holder = new GalleryViewHolder(this.activity);

		// The holder is stored as the view's tag so that each later bind finds both image views
		// without searching again.
		final View retView = this.inflater.inflate(R.layout.galleryitem, null);
		holder.thumbnail = (ImageView) retView.findViewById(R.id.thumbImage);
		holder.selectedMark = (ImageView) retView.findViewById(R.id.selectedImageSymbol);
		retView.setTag(holder);
		bindThumbnail(context, cursor, retView);

		return retView;

	}

}
