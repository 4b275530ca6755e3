/*
 * Opens an Open, Duplicate and Delete menu when a collage in the grid is tapped, and hands the
 * tapped position to the menu's click handler.
 */
package com.dormerex.android;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class CollageItemClickListener implements AdapterView.OnItemClickListener {
	final OpenCollageViewControllerActivity act;
	CollageItemClickListener(OpenCollageViewControllerActivity act) {
		this.act = act;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		// The order of these items fixes the which values 0, 1 and 2 that CollageMenuListener
		// switches on.
		builder.setItems(new String[] {"Open", "Duplicate", "Delete"}, new CollageMenuListener(this, pos));
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(act);
		dialog.show();
	}
}
