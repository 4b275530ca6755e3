/*
 * Handles the text dialog. Row 0 adds a new text item, and a row from 1 to the number of text
 * items selects the item at row minus one. In both cases the selected item's content, color,
 * shadows, new flag and index are sent to the text editor with request code 5. Other rows do
 * nothing.
 */
package com.dormerex.android;

import android.content.DialogInterface;
import android.content.Intent;

import com.dormerex.layout.TextItem;

class TextEditDialogListener implements android.content.DialogInterface.OnClickListener {
	final CollageCreatorControllerActivity activity;

	TextEditDialogListener(final CollageCreatorControllerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		boolean proceed = false;
		boolean newlyAdded = false;
		if (which == 0) {
			this.activity.addText();
			proceed = true;
			newlyAdded = true;
		} else if (which >= 1 && which <= this.activity.collage.textItems.size()) {
			this.activity.collage.selectItem(which - 1);
			proceed = true;
		}
		if (proceed) {
			final TextItem field = this.activity.collage.getSelectedItem();
			// If no item ends up selected, the editor is not opened.
			if (field != null) {

				// add extra data to intent
				final Intent intent = new Intent(this.activity, EditTextViewControllerActivity.class);
				intent.putExtra("EDIT_TEXT_PARAM_CONTENT", field.text);
				intent.putExtra("EDIT_TEXT_PARAM_COLOR", field.color);
				intent.putExtra("EDIT_TEXT_PARAM_SHADOWS", field.shadowsEnabled);
				intent.putExtra("EDIT_TEXT_PARAM_NEWLY_ADDED", newlyAdded);
				// The editor writes this index back into its result intent on save.
				intent.putExtra("EDIT_TEXT_PARAM_TEXT_INDEX", this.activity.collage.selectedIndex);

				// open the text editor
				this.activity.startActivityForResult(intent, 5);
			}
		}
	}
}
