package com.dormerex.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dormerex.layout.Collage;
import com.dormerex.util.CollageItem;
import com.dormerex.util.CollageUtils;
import com.dormerex.util.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the saved collages as a grid of thumbnails.
 */
public class OpenCollageViewControllerActivity extends Activity {

	String progressMessage;
	CollageThumbnailTask thumbnailTask;
	/**
	 * Stays null until the thumbnail task finishes, and is reset to null on cancel; both null and
	 * empty show the empty-state text.
	 */
	ArrayList<CollageItem> collages = null;

	final void updateEmptyState() {
		final GridView gridView = (GridView) findViewById(R.id.myGrid);
		final TextView noCollages = (TextView) findViewById(R.id.noSavedCollages);

		if (this.collages == null || this.collages.isEmpty()) {
			gridView.setVisibility(View.INVISIBLE);
			noCollages.setVisibility(View.VISIBLE);
		} else {
			gridView.setVisibility(View.VISIBLE);
			noCollages.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns before setting an adapter when there is nothing to show, because the adapter reads
	 * collages.size() directly.
	 */
	final void reloadCollages() {

		// create thumbnail images
		updateEmptyState();
		if (this.collages == null || this.collages.isEmpty()) {
			return;
		}
		final GridView gridView = (GridView) findViewById(R.id.myGrid);
		gridView.setAdapter(new CollageThumbnailAdapter(this, this));
		gridView.setOnItemClickListener(new CollageItemClickListener(this));
	}

	/**
	 * Dialog id 1 is the progress dialog; dismissing it when it was never shown throws, so the
	 * exception is only logged.
	 */
	public void hideProgress() {
		try {
			dismissDialog(1);
		} catch (Exception e) {
			Log.w("OpenCollageViewControllerActivity", e);
		}

	}

	public void showProgress(String message) {
		if (message == null || message.length() <= 0) {
			message = "Processing...";
		}
		this.progressMessage = message;
		showDialog(1);

	}

	/**
	 * Loads saved collages and renders their images again if the design has changed
	 */
	public ArrayList<CollageItem> loadCollages() {
		final ArrayList<CollageItem> collageArray = new ArrayList<CollageItem>();
		try {
			String collageListDir = FileStorage.getCollageListDir(this);

			// directory holding all saved collages
			File collageListTempFile = new File(collageListDir);
			if (!collageListTempFile.exists() || !collageListTempFile.isDirectory()) {
				return collageArray;
			}
			String[] collageList = collageListTempFile.list();
			if (collageList == null || collageList.length <= 0) {
				return collageArray;
			}

			for (String collageName : collageList) {
				if (this.thumbnailTask != null && this.thumbnailTask.isCancelled()) {
					break;
				}
				// directory of this collage
				String collageDir = FileStorage.getCollageDir(this, collageName);
				File collageDirFile = new File(collageDir);
				if (!collageDirFile.exists() || !collageDirFile.isDirectory()) {
					// missing collage directory; bad state
					continue;
				}
				String designFilePath = FileStorage.getDesignFile(this, collageName);
				File designFile = new File(designFilePath);
				if (!designFile.exists()) {
					// missing design file; bad state
					continue;
				}
				boolean shouldRender = true;
				long fileTimestamp = designFile.lastModified();

				String collageImgPath = FileStorage.getCollageJpegFile(this, collageName);
				File imgFile = new File(collageImgPath);
				if (!imgFile.exists()) {
					// no image file, so render
					shouldRender = true;
				} else if (fileTimestamp > imgFile.lastModified()) {
					// design file was modified since image was rendered last
					shouldRender = true;
				} else {
					shouldRender = false;
				}
				if (shouldRender) {
					// read in the collage byte data, so we can work with it in memory
					byte[] data = FileStorage.readDesign(this, collageName);
					// Empty or unreadable design data renders nothing, so the collage is kept only
					// if an older image file exists.
					if (data != null && data.length > 0) {
						// render image
						final Collage collage = Collage.fromBytes(this, data, collageName);
						if (collage != null) {
							FileStorage.saveJpeg(this, collageName, collage.renderSmall());
						} else {
							// we tried to load a collage but it failed, so skip it
							continue;
						}
					}
				}
				// Rendering can still leave no image file, so existence is checked again.
				if (!imgFile.exists()) {
					// image still missing, skip
					continue;
				}
				// create temporary object shown in the grid
				CollageItem item = new CollageItem();
				item.name = collageName;
				// Thumbnails are decoded scaled down with 200 as the limit to keep memory low
				// while many load.
				item.thumbnail = CollageUtils.decodeScaled(collageImgPath, 200);
				item.timestamp = fileTimestamp;
				collageArray.add(item);
			}

			// The list is sorted by the comparator before it reaches the grid.
			Collections.sort(collageArray, new CollageDateComparator(this));

		} catch (Exception e) {
			Log.w("OpenCollageViewControllerActivity", e);
		}
		return collageArray;
	}

	public void showStatus(String statusMessage) {
		if (statusMessage == null || statusMessage.length() <= 0) {
			statusMessage = "Successfully Completed";
		}
		final LibraryToastRunnable runnable = new LibraryToastRunnable(this, statusMessage);
		this.runOnUiThread(runnable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case 1:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.progressMessage);
			progressDialog.setIndeterminate(true);
			d = progressDialog;
			break;
		}
		return d;
	}

	/**
	 * Cancelling on pause stops the scan at the next collage and triggers onCancelled, which
	 * clears the list.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (this.thumbnailTask != null) {
			this.thumbnailTask.cancel(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// show loading progress dialog
		showProgress("Creating Thumbnails...");

		this.thumbnailTask = new CollageThumbnailTask(this);
		this.thumbnailTask.execute((Void[]) null);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
			final ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(this.progressMessage);
			break;
		}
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
