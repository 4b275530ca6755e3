package com.dormerex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Editor for one caption's text, color and shadow flag, returning the values through the launching
 * intent.
 */
public class EditTextViewControllerActivity extends Activity {

	// state edited by this screen
	private String text;
	/**
	 * Package-visible so the color and checkbox listeners can update them.
	 */
	int color;
	boolean shadows;

	// lastly, remember if this text is newly created
	private boolean newlyAdded;
	private int textIndex;

	private void bindViews() {
		// initialize the UI
		final EditText textField = (EditText) findViewById(R.id.textContent);
		textField.setText(this.text);

		// set the background so user knows this is the text color
		final Button button = (Button) findViewById(R.id.colorButton);
		button.setBackgroundColor(this.color);

		// set the shadow checkbox
		final CheckBox shadowsCheckBox = (CheckBox) findViewById(R.id.shadowsCheckbox);
		shadowsCheckBox.setChecked(this.shadows);
	}

	public void cancel(View v) {
		setResult(Activity.RESULT_CANCELED, getIntent());
		finish();
	}

	public void changeTextColor(View v) {
		final AmbilWarnaDialog.OnAmbilWarnaListener listener = new ColorPickListener(this);
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, this.color, listener);
		dialog.show();
	}

	/**
	 * Reports deletion as RESULT_OK with a delete flag, so callers must check the flag before
	 * treating the result as a save.
	 */
	public void delete(View v) {
		// add extra data to intent
		final Intent resultIntent = getIntent();
		resultIntent.putExtra("EDIT_TEXT_PARAM_DELETE_THIS", true);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_text);

		final Intent intent = getIntent();

		// set cancel result as default first
		setResult(Activity.RESULT_CANCELED, intent);

		this.text = intent.getStringExtra("EDIT_TEXT_PARAM_CONTENT");
		this.color = intent.getIntExtra("EDIT_TEXT_PARAM_COLOR", Color.BLACK);
		this.shadows = intent.getBooleanExtra("EDIT_TEXT_PARAM_SHADOWS", true);
		this.newlyAdded = intent.getBooleanExtra("EDIT_TEXT_PARAM_NEWLY_ADDED", false);
		// -1 means no index was passed.
		this.textIndex = intent.getIntExtra("EDIT_TEXT_PARAM_TEXT_INDEX", -1);
		bindViews();

		// HIDE the delete button for newly added text
		final Button deleteButton = (Button) findViewById(R.id.trashButton);

		if (this.newlyAdded) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
		}

		// respond to click events from shadows check box
		final CheckBox shadowCB = (CheckBox) findViewById(R.id.shadowsCheckbox);
		shadowCB.setOnClickListener(new CheckBoxListener(this, shadowCB));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// grab the current content
		this.text = ((EditText) findViewById(R.id.textContent)).getText().toString();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Echoes newlyAdded and textIndex back so the caller can tell which caption was edited.
	 */
	public void save(View v) {
		final Intent intent = getIntent();

		// fetch the text field
		final String text = ((EditText) findViewById(R.id.textContent)).getText().toString();

		// add extra data to intent
		intent.putExtra("EDIT_TEXT_PARAM_CONTENT", text);
		intent.putExtra("EDIT_TEXT_PARAM_COLOR", this.color);
		intent.putExtra("EDIT_TEXT_PARAM_SHADOWS", this.shadows);

		intent.putExtra("EDIT_TEXT_PARAM_NEWLY_ADDED", this.newlyAdded);
		intent.putExtra("EDIT_TEXT_PARAM_TEXT_INDEX", this.textIndex);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
