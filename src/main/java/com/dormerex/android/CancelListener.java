/*
 * Click handler for a dialog's Cancel button that takes no action, so the dialog simply closes.
 */
package com.dormerex.android;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
	final CollageMenuListener parent;
	CancelListener(CollageMenuListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
