/*
 * Dialog button handler that closes the collage creator activity when the button is pressed.
 */
package com.dormerex.android;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
	final CollageCreatorControllerActivity act;
	
	FinishClickListener(CollageCreatorControllerActivity act) {
		this.act = act;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		act.finish();
	}

}
