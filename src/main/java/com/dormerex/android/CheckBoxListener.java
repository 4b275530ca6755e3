/*
 * Copies the shadow checkbox's checked state into the activity's shadows flag on each click, so
 * the flag always follows the box.
 */
package com.dormerex.android;

import android.view.View;
import android.widget.CheckBox;

	class CheckBoxListener implements View.OnClickListener {
		final EditTextViewControllerActivity act;
		final CheckBox shadowCheckBox;
		CheckBoxListener(EditTextViewControllerActivity act, CheckBox shadowCheckBox) {
			this.act = act;
			this.shadowCheckBox = shadowCheckBox;
		}
		
		@Override
		public void onClick(View v) {
			act.shadows = shadowCheckBox.isChecked();
		}
	}
