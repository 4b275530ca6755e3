/*
 * Shows a long toast with a fixed message on the collage activity when run.
 */
package com.dormerex.android;

import android.widget.Toast;

class ToastRunnable implements Runnable {
	final CollageCreatorControllerActivity activity;
	final String message;

	ToastRunnable(final CollageCreatorControllerActivity activity, final String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show();
	}
}
