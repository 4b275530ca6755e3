/*
 * Dialog button handler that does nothing, so pressing the button only closes the dialog.
 */
package com.dormerex.util;

import android.content.DialogInterface;

final class NeutralDialogListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
					}
}
