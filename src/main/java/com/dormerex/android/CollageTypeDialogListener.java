/*
 * Swaps the collage's layout style when the user picks one from a dialog. Rows 0 to 5 map to pile,
 * grid, mosaic, center frame, zig mosaic and hexagon. Choosing the style already in use, or any
 * other row, returns with nothing changed. Otherwise the new layout copies the old collage's
 * settings and photos and replaces the activity's collage. The activity then refreshes its
 * buttons, menu and drawing view.
 */
package com.dormerex.android;

import android.content.DialogInterface;

import com.dormerex.layout.CenterSymmetricLayout;
import com.dormerex.layout.Collage;
import com.dormerex.layout.GridCollage;
import com.dormerex.layout.HexagonLayout;
import com.dormerex.layout.MosaicLayout;
import com.dormerex.layout.PileLayout;
import com.dormerex.layout.ZigMosaicCollage;

import java.util.HashSet;
import java.util.Set;

class CollageTypeDialogListener implements android.content.DialogInterface.OnClickListener {
	final CollageCreatorControllerActivity activity;

	CollageTypeDialogListener(final CollageCreatorControllerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		Collage newLayout = null;
		// markCollageDirty runs only when a new layout follows, so reselecting the current style
		// leaves the collage unchanged and clean.
		if (which == 0 && !"pile".equals(this.activity.collage.style)) {
			this.activity.markCollageDirty();
			newLayout = new PileLayout(this.activity.getApplicationContext());
		} else if (which == 1 && !"grid".equals(this.activity.collage.style)) {
			this.activity.markCollageDirty();
			newLayout = new GridCollage(this.activity.getApplicationContext());
		} else if (which == 2 && !"mosaic".equals(this.activity.collage.style)) {
			this.activity.markCollageDirty();
			newLayout = new MosaicLayout(this.activity.getApplicationContext());
		} else if (which == 3 && !"centerframe".equals(this.activity.collage.style)) {
			this.activity.markCollageDirty();
			newLayout = new CenterSymmetricLayout(this.activity.getApplicationContext());
		} else if (which == 4 && !"zigmosaic".equals(this.activity.collage.style)) {
			this.activity.markCollageDirty();
			newLayout = new ZigMosaicCollage(this.activity.getApplicationContext());
		} else if (which == 5 && !"hexagon".equals(this.activity.collage.style)) {
			this.activity.markCollageDirty();
			newLayout = new HexagonLayout(this.activity.getApplicationContext());
		} else {
			return;
		}

		// Settings are copied first. The photos are then restored into the new layout using the
		// old collage's bitmap cache.
		newLayout.copyFrom(this.activity.collage);
		// The photos go into a fresh set, so the new layout does not hold the old collage's
		// collection, and equal entries collapse into one.
		final Set photos = new HashSet();
		photos.addAll(this.activity.collage.photos);
		newLayout.restorePhotos(photos, this.activity.collage.bitmapCache);

		// The collage is replaced only after the new layout is filled, because every refresh call
		// below reads the activity's current collage.
		this.activity.collage = newLayout;
		this.activity.updateMoveButtons();
		this.activity.updateButtonStates();
		this.activity.onCollageCleared();
		this.activity.refreshOptionsMenu();
		this.activity.onCollageEdited();

		this.activity.invalidateDrawingView();
	}
}
