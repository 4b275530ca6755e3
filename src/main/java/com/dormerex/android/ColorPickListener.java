/*
 * Receives the result of the AmbilWarna color picker opened from the text editing activity, which
 * keeps the chosen color in its color field. Cancel leaves the earlier color and the button
 * background as they were.
 */
package com.dormerex.android;

import android.widget.Button;

import yuku.ambilwarna.AmbilWarnaDialog;

class ColorPickListener implements AmbilWarnaDialog.OnAmbilWarnaListener {
    final EditTextViewControllerActivity act;
	ColorPickListener(EditTextViewControllerActivity act) {
		this.act = act;
	}
    /** Stores the picked color and paints the color button with it */
    @Override
    public void onOk(final AmbilWarnaDialog dialog, final int color) {
        act.color = color;
        Button colorButton = (Button) act.findViewById(R.id.colorButton);
        colorButton.setBackgroundColor(act.color);
    }

    @Override
    public void onCancel(final AmbilWarnaDialog dialog) {
    }  
}
