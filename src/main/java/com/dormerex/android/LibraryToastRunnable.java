/*
 * Shows the given message as a long toast over the collage list activity each time it is run.
 */
package com.dormerex.android;

import android.widget.Toast;

class LibraryToastRunnable implements Runnable {
	final OpenCollageViewControllerActivity act;
	final String msg;
	LibraryToastRunnable(OpenCollageViewControllerActivity act, String msg) {
		this.act = act;
		this.msg = msg;
	}
	
	@Override
	public void run() {
		Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
	}
}
