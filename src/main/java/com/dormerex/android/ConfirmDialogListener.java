/*
 * Every button of the dialog it is attached to opens the market listing through the activity,
 * since which is ignored.
 */
package com.dormerex.android;

import android.content.DialogInterface;

class ConfirmDialogListener implements android.content.DialogInterface.OnClickListener {
	final CollageCreatorControllerActivity activity;

	ConfirmDialogListener(final CollageCreatorControllerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		this.activity.openMarketListing();
	}
}
