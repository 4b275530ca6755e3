/*
 * Dialog button handler for the collage creator that takes no action, so the dialog just closes.
 */
package com.dormerex.android;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
	final CollageCreatorControllerActivity act;
	
	EmptyClickListener(CollageCreatorControllerActivity act) {
		this.act = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
