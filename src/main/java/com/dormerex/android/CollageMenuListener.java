/*
 * Carries out the chosen menu action for one collage in the library activity. Open hands the
 * collage name back to the calling screen and finishes; Duplicate copies the collage folder and
 * puts the copy at the front of the grid; Delete asks for confirmation in a second dialog. The
 * position field is an index into the activity's collages list, and DeleteConfirmListener reads it
 * again later.
 */
package com.dormerex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import com.dormerex.util.CollageItem;
import com.dormerex.util.CollageUtils;
import com.dormerex.util.FileStorage;

/**
 * Handles the item menu for the tapped collage at position in the activity's list.
 */
class CollageMenuListener implements DialogInterface.OnClickListener {
	final CollageItemClickListener parent;
	final int position;
	CollageMenuListener(CollageItemClickListener parent, int position) {
		this.parent = parent;
		this.position = position;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every action, Open included, first needs writable external storage; if it is not
		// writable, a dialog is shown and nothing else happens.
		if (!CollageUtils.isExternalStorageWritable()) {
        	CollageUtils.showMemoryCardDialog(parent.act);        	
            return;
        }
		switch (which) {
		case 0:
			String collageId = parent.act.collages.get(position).name;
			// The activity's own intent carries the collage name back to the caller with RESULT_OK
			// before the activity finishes.
			Intent intent = parent.act.getIntent();
			intent.putExtra("OPEN_COLLAGE_WITH_ID", collageId);
			parent.act.setResult(Activity.RESULT_OK, intent);
			parent.act.finish();
			break;
		case 1:
			String coll = parent.act.collages.get(position).name;
			parent.act.showProgress("Copying...");
			// The copy runs on the dialog's calling thread between showProgress and hideProgress;
			// a null or empty id means it failed, so no item is added and no message is shown.
			String newId = FileStorage.duplicateCollage(parent.act, coll);
			CollageItem cid = null;
			if (newId != null && newId.length() > 0) {
				cid = new CollageItem();
				cid.name = newId;
				String src = FileStorage.getCollageJpegFile(parent.act, newId);
				// The thumbnail is decoded from the copy's jpeg with its larger side scaled toward
				// 200 pixels, and it may be null if that jpeg is missing.
				cid.thumbnail = CollageUtils.decodeScaled(src, 200);
			}
			parent.act.hideProgress();
			if (cid != null) {
				// Inserting at index 0 shows the copy first, which matches the newest-first order,
				// since a new CollageItem is stamped with the current time.
				parent.act.collages.add(0, cid);
				GridView gridview = (GridView) parent.act.findViewById(R.id.myGrid);
				((CollageThumbnailAdapter) gridview.getAdapter()).notifyDataSetChanged();
				gridview.invalidateViews();
			    final String msg = "Successfully Duplicated";
			    parent.act.showStatus(msg);
			}
			break;
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(parent.act);
			builder.setTitle("Delete Collage?");
			builder.setMessage("Are you sure you want to delete the selected collage?\n\nThis will permanently remove this collage.");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// Deletion waits for the OK button; DeleteConfirmListener gets this listener so that
			// it can read position.
			builder.setPositiveButton("OK", new DeleteConfirmListener(this));
			builder.setNegativeButton("Cancel", new CancelListener(this));
			AlertDialog alertDialog = builder.create();
			alertDialog.setOwnerActivity(parent.act);
			alertDialog.show();
			
			break;
		}
	}
}
