/*
 * Drives the collage editor as a user would, through menu clicks, dialog rows, touches on the
 * drawing view and activity results, and checks the collage model, the files in the collage's
 * folder and the rendered bitmaps. Each test mounts the card and builds a fresh editor. The
 * helpers idle the main looper after each step, so posted work and inline background tasks finish
 * before any assertion. Photos come from TestSupport as single-colour JPEGs, so a colour on the
 * canvas shows which photo was drawn. Pile item positions are read by reflection and mapped to
 * screen points for the touch tests.
 */
package com.dormerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dormerex.layout.BoundingBox;
import com.dormerex.layout.TextItem;
import com.dormerex.util.FileStorage;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** One short test a job of the editor, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

	/**
	 * Kept so tests can pause, resume and recreate the activity; editor is the instance it first
	 * built and stays the old one after a recreate.
	 */
	ActivityController<CollageCreatorControllerActivity> controller;
	CollageCreatorControllerActivity editor;

	@Before
	public void setUp() {
		TestSupport.mountCard();
		controller = TestSupport.editor();
		editor = controller.get();
	}

	private void addPhotos(int count) throws Exception {
		// Idling after the add lets the work it posted to the main looper finish before the test
		// reads the collage.
		editor.addPictures(TestSupport.photos(count));
		TestSupport.idle();
	}

	private void menu(int id) {
		shadowOf(editor).clickMenuItem(id);
		TestSupport.idle();
	}

	private void chooseItem(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// Clicks the row at position which in the latest alert dialog's list, as a tap on that
		// choice would.
		list.performItemClick(null, which, which);
		TestSupport.idle();
	}

	private CharSequence[] items() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	private static void press(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the event goes through the view's
		// normal touch dispatch.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void touch(int action, float x, float y) {
		press(editor.drawingView, action, x, y);
	}

	/** In the open colour picker, touches the saturation-brightness square at the corner and presses OK. */
	private static void pickColour(boolean bottomRight) {
		TestSupport.idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		View satVal = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		// Top-left picks white and bottom-right picks black, as the caption and background tests
		// expect.
		press(satVal, MotionEvent.ACTION_DOWN, bottomRight ? satVal.getWidth() : 0, bottomRight ? satVal.getHeight() : 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/** Screen point of the centre of the pile item at the index. */
	private PointF pileItemOnScreen(int index) throws Exception {
		View v = editor.drawingView;
		BoundingBox box = editor.computeCollageLayout(v.getWidth(), v.getHeight());
		// photoSlots and each slot's position are private, so they are read by reflection;
		// position holds fractions of the collage box.
		java.lang.reflect.Field slots = com.dormerex.layout.Collage.class.getDeclaredField("photoSlots");
		slots.setAccessible(true);
		Object item = ((ArrayList<?>) slots.get(editor.collage)).get(index);
		java.lang.reflect.Field pos = item.getClass().getDeclaredField("position");
		pos.setAccessible(true);
		PointF p = (PointF) pos.get(item);
		// Maps fractions to pixels; for example, x 0.5 in a box at left 3 and 992 wide gives 3 +
		// 496 = 499.
		return new PointF((float) (box.left + p.x * box.width), (float) (box.top + p.y * box.height));
	}

	@Test
	public void startShowsEmptyPileWithToolbarAndButtons() {
		assertEquals("pile", editor.collage.style);
		assertTrue(editor.collage.photos.isEmpty());
		assertNotNull(editor.getActionBar());
		// The toolbar has nine menu items. The order buttons show because the starting style is
		// pile, and delete is disabled while nothing is selected.
		assertEquals(9, ((android.widget.Toolbar) editor.findViewById(R.id.toolbar)).getMenu().size());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.moveUpButton).getVisibility());
		assertFalse(editor.findViewById(R.id.deleteButton).isEnabled());
	}

	@Test
	public void systemPickerResultIsCopiedAndLaidOut() throws Exception {
		// Registering an activity for the generic image intent makes the editor go through the
		// system chooser with request code 6, instead of its own gallery with code 3 as in
		// GalleryTest.
		Intent generic = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "picker";
		picker.activityInfo.name = "Picker";
		shadowOf(editor.getPackageManager()).addResolveInfoForIntent(generic, picker);
		TestSupport.MediaProvider.FILES.clear();
		TestSupport.MediaProvider.FILES.addAll(TestSupport.photos(2));
		Robolectric.setupContentProvider(TestSupport.MediaProvider.class, "media");

		menu(R.id.add_photos);
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
		assertEquals(6, request.requestCode);

		Intent result = new Intent();
		ClipData clip = ClipData.newRawUri("photos", TestSupport.MediaProvider.uriOf(0));
		clip.addItem(new ClipData.Item(TestSupport.MediaProvider.uriOf(1)));
		result.setClipData(clip);
		// Delivers the picker's result to the editor as if the chooser had returned it, matched by
		// the request intent.
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
		TestSupport.idle();

		assertEquals(2, editor.collage.photos.size());
		for (String path : editor.collage.photos) {
			// Each picked photo is copied into this collage's images folder rather than used from
			// its original path.
			assertEquals(FileStorage.getImagesPath(editor, editor.collageId), new File(path).getParent());
		}
		Bitmap shown = editor.collage.renderFull();
		// Photos 0 and 1 are red and green, so finding both colours shows that both photos were
		// drawn.
		assertTrue(TestSupport.shows(shown, Color.RED));
		assertTrue(TestSupport.shows(shown, Color.GREEN));
	}

	/** Taps the centre of the pile item at the index and returns where that was. */
	private PointF tap(int index) throws Exception {
		PointF p = pileItemOnScreen(index);
		touch(MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(MotionEvent.ACTION_UP, p.x, p.y);
		return p;
	}

	@Test
	public void touchSelectsAndDragsAPilePhoto() throws Exception {
		addPhotos(1);
		PointF p = pileItemOnScreen(0);
		touch(MotionEvent.ACTION_DOWN, p.x, p.y);
		// Moves 30 right and 40 down, and the selected photo's centre must follow to within a
		// pixel.
		touch(MotionEvent.ACTION_MOVE, p.x + 30, p.y + 40);
		touch(MotionEvent.ACTION_UP, p.x + 30, p.y + 40);

		assertTrue(editor.collage.hasHover());
		assertTrue(editor.findViewById(R.id.deleteButton).isEnabled());
		PointF moved = pileItemOnScreen(0);
		assertEquals(p.x + 30, moved.x, 1);
		assertEquals(p.y + 40, moved.y, 1);
		assertTrue(editor.collage.dirty);
	}

	@Test
	public void deleteRemovesTheSelectedPhotoAndItsFile() throws Exception {
		addPhotos(2);
		// Selects the second photo so that the delete button acts on it.
		tap(1);
		File images = new File(FileStorage.getImagesPath(editor, editor.collageId));
		// The file count before the delete shows that it removes exactly one file.
		int before = images.list().length;

		editor.findViewById(R.id.deleteButton).performClick();

		assertEquals(1, editor.collage.photos.size());
		assertEquals(before - 1, images.list().length);
		assertFalse(editor.findViewById(R.id.deleteButton).isEnabled());
	}

	@Test
	public void bringForwardAndSendBackInPileOnly() throws Exception {
		addPhotos(2);
		PointF top = tap(1);

		// Send back moves the selected item to slot 0, so its centre is now found there; bring
		// forward returns it to slot 1.
		editor.findViewById(R.id.moveDownButton).performClick();
		assertEquals(top, pileItemOnScreen(0));
		editor.findViewById(R.id.moveUpButton).performClick();
		assertEquals(top, pileItemOnScreen(1));

		editor.changeCollageType(null);
		// Row 1 of the style dialog is grid, where the order buttons are hidden.
		chooseItem(1);
		assertEquals(View.GONE, editor.findViewById(R.id.moveUpButton).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.moveDownButton).getVisibility());
	}

	@Test
	public void shuffleRearrangesThePile() throws Exception {
		addPhotos(3);
		Bitmap before = editor.collage.renderFull();
		editor.shuffle(null);
		// With three photos a reshuffle changes the render; sameAs compares pixels.
		assertFalse(before.sameAs(editor.collage.renderFull()));
		assertTrue(editor.collage.dirty);
	}

	@Test
	public void styleChangesToEachOfTheSixKeepingThePhotos() throws Exception {
		addPhotos(3);
		String[] styles = { "pile", "grid", "mosaic", "centerframe", "zigmosaic", "hexagon" };
		// Walks the style list backwards, so the first choice, hexagon, differs from the starting
		// pile. The loop ends back on pile, whose row then carries the checkmark.
		for (int i = styles.length - 1; i >= 0; i--) {
			editor.changeCollageType(null);
			chooseItem(i);
			assertEquals(styles[i], editor.collage.style);
			assertEquals(3, editor.collage.photos.size());
			assertTrue(TestSupport.shows(editor.collage.renderFull(), Color.RED));
		}
		editor.changeCollageType(null);
		assertTrue(items()[0].toString().endsWith(editor.getString(R.string.checkmark)));
	}

	@Test
	public void canvasSizeMarksTheCurrentSizeAndResizes() {
		menu(R.id.select_size);
		CharSequence[] items = items();
		// Row 4, 6 X 4, carries the checkmark as the starting size, and row 0, Square, sets 800 by
		// 800.
		assertEquals("6 X 4 " + editor.getString(R.string.checkmark), items[4].toString());
		assertEquals("Square", items[0].toString());
		chooseItem(0);
		assertEquals(800, editor.collage.width);
		assertEquals(800, editor.collage.height);
	}

	@Test
	public void switchOrientationSwapsTheSides() {
		int w = editor.collage.width, h = editor.collage.height;
		menu(R.id.switch_orientation);
		assertEquals(h, editor.collage.width);
		assertEquals(w, editor.collage.height);
	}

	@Test
	public void backgroundColourComesFromThePicker() {
		menu(R.id.change_background_color);
		pickColour(true);
		assertEquals(Color.BLACK, editor.collage.backgroundColor);
		assertTrue(editor.collage.dirty);
	}

	private EditTextViewControllerActivity openCaptionEditor(int which) {
		menu(R.id.text);
		chooseItem(which);
		// The text menu starts the caption editor for a result, and building it from that intent
		// gives it the same extras the editor sent.
		Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EditTextViewControllerActivity.class, request).setup().get();
	}

	private void returnFrom(EditTextViewControllerActivity captionEditor) {
		// Hands the caption editor's result code and intent back to the editor, as finishing it
		// would.
		shadowOf(editor).receiveResult(captionEditor.getIntent(), shadowOf(captionEditor).getResultCode(), shadowOf(captionEditor).getResultIntent());
		TestSupport.idle();
	}

	@Test
	public void captionsAreAddedEditedDeletedAndCancelled() {
		// Row 0 adds a new caption, so there is nothing to trash; row 1 below edits the existing
		// caption and shows the trash button.
		EditTextViewControllerActivity captionEditor = openCaptionEditor(0);
		assertEquals(View.GONE, captionEditor.findViewById(R.id.trashButton).getVisibility());
		((EditText) captionEditor.findViewById(R.id.textContent)).setText("Summer");
		captionEditor.changeTextColor(null);
		pickColour(false);
		CheckBox shadows = captionEditor.findViewById(R.id.shadowsCheckbox);
		// The checkbox starts checked, so one click turns shadows off, and the saved item must
		// match that.
		shadows.performClick();
		captionEditor.save(null);
		returnFrom(captionEditor);

		assertEquals(1, editor.collage.textItems.size());
		TextItem item = editor.collage.textItems.get(0);
		assertEquals("Summer", item.text);
		assertEquals(Color.WHITE, item.color);
		assertEquals(shadows.isChecked(), item.shadowsEnabled);
		assertFalse(item.shadowsEnabled);

		captionEditor = openCaptionEditor(1);
		assertEquals("Summer", ((EditText) captionEditor.findViewById(R.id.textContent)).getText().toString());
		assertEquals(View.VISIBLE, captionEditor.findViewById(R.id.trashButton).getVisibility());
		((EditText) captionEditor.findViewById(R.id.textContent)).setText("Winter");
		captionEditor.save(null);
		returnFrom(captionEditor);
		assertEquals("Winter", editor.collage.textItems.get(0).text);

		captionEditor = openCaptionEditor(1);
		captionEditor.delete(null);
		returnFrom(captionEditor);
		assertTrue(editor.collage.textItems.isEmpty());

		// Opening the add screen already puts a caption into the collage, and cancelling removes
		// it again.
		captionEditor = openCaptionEditor(0);
		assertEquals(1, editor.collage.textItems.size());
		captionEditor.cancel(null);
		returnFrom(captionEditor);
		assertTrue(editor.collage.textItems.isEmpty());
	}

	@Test
	public void shareRendersFullSizeJpegAndOpensAChooser() throws Exception {
		addPhotos(1);
		menu(R.id.share);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent whose stream points at the rendered JPEG in the cache
		// folder.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stream.getPath().contains("/cache/"));
		byte[] bytes = java.nio.file.Files.readAllBytes(new File(stream.getPath()).toPath());
		// 0xD9 is the second byte of the JPEG end-of-image marker, so a last byte of 0xD9 shows
		// the file was written to its end.
		assertEquals("whole JPEG, ending in its EOI marker", (byte) 0xD9, bytes[bytes.length - 1]);
		Bitmap jpeg = BitmapFactory.decodeFile(stream.getPath());
		// The decoded size equals the collage size, so the share is rendered at full size and not
		// at screen size.
		assertEquals(editor.collage.width, jpeg.getWidth());
		assertEquals(editor.collage.height, jpeg.getHeight());
		assertEquals(Color.red(jpeg.getPixel(2, jpeg.getHeight() - 3)), 0xF4, 8);
		assertFalse("progress dialog dismissed", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void newCollageSavesTheDesignAndStartsAFreshOne() throws Exception {
		addPhotos(1);
		String oldId = editor.collageId;
		// New collage must first save the current design under the old id, then start an empty
		// pile with a new id.
		menu(R.id.new_collage);
		assertTrue(new File(FileStorage.getDesignFile(editor, oldId)).exists());
		assertNotEquals(oldId, editor.collageId);
		assertTrue(editor.collage.photos.isEmpty());
		assertEquals("pile", editor.collage.style);
	}

	@Test
	public void designIsSavedOnPauseAndComesBackOnRecreate() throws Exception {
		addPhotos(2);
		String id = editor.collageId;
		// Pausing writes the design. Recreate then builds a new activity instance, which must
		// reopen the same collage with its photos decoded into the cache.
		controller.pause();
		assertTrue(new File(FileStorage.getDesignFile(editor, id)).exists());
		controller.resume();
		controller.recreate();
		CollageCreatorControllerActivity again = controller.get();
		assertNotEquals(editor, again);
		assertEquals(id, again.collageId);
		assertEquals(2, again.collage.photos.size());
		assertNotNull(again.collage.bitmapCache.get(again.collage.photos.get(0)));
		java.nio.file.Path design = new File(FileStorage.getDesignFile(editor, id)).toPath().toRealPath();
		// Each open descriptor of the process is a link under /proc/self/fd, and none may resolve
		// to the design file after it was read. A descriptor that closes between listing and
		// reading throws and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertNotEquals("reading the design leaves it open", design, java.nio.file.Files.readSymbolicLink(fd.toPath()));
			} catch (java.io.IOException closedMeanwhile) {
			}
		}
	}

	@Test
	public void aDesignThatCannotBeWrittenStaysUnsaved() throws Exception {
		addPhotos(1);
		assertTrue(editor.saveCurrentCollageDesign());
		File design = new File(FileStorage.getDesignFile(editor, editor.collageId));
		// Replacing the design file with a directory of the same name makes the next write fail.
		assertTrue(design.delete() && design.mkdir());
		editor.markCollageDirty();
		assertFalse(editor.saveCurrentCollageDesign());
		// The failed save must leave the collage dirty, so the next save tries again.
		assertTrue("tried again on the next save", editor.collage.dirty);
	}

	@Test
	public void automaticPromptShowsOnceADayAndOpensTheMarket() {
		// Gaining window focus shows the prompt, and its positive button opens the market listing.
		editor.onWindowFocusChanged(true);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Intent market = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.silkenmermaid.turbocollageautomatic", market.getDataString());

		ShadowAlertDialog.reset();
		// A second focus gain shows no prompt, while the menu item still opens the same listing.
		editor.onWindowFocusChanged(true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		menu(R.id.update_to_automatic);
		assertEquals(market.getData(), shadowOf(editor).getNextStartedActivity().getData());
	}
}
