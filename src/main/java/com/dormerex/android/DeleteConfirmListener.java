/*
 * Deletes the confirmed collage's folder, then removes the collage from the activity's list,
 * refreshes the grid and shows a status message.
 */
package com.dormerex.android;

import android.content.DialogInterface;
import android.widget.GridView;

import com.dormerex.util.FileStorage;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final CollageMenuListener parent;
	DeleteConfirmListener(CollageMenuListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String collageId = parent.parent.act.collages.get(parent.position).name;
		// The list and grid change only when folder deletion reports success; otherwise nothing
		// happens and no message appears.
		if (FileStorage.deleteCollageDir(parent.parent.act, collageId)) {
			parent.parent.act.collages.remove(parent.position);
			GridView gridview = (GridView) parent.parent.act.findViewById(R.id.myGrid);
			((CollageThumbnailAdapter) gridview.getAdapter()).notifyDataSetChanged();
		    gridview.invalidateViews();
		    parent.parent.act.updateEmptyState();
		    parent.parent.act.showStatus("Collage Deleted");
		}
	}
}
