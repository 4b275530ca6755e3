/*
 * Checks the collage library screen. With no saved collages it shows the empty text; otherwise it
 * lists saved designs newest first with thumbnails, renders a stale image again, and offers open,
 * duplicate and delete on a tap. Opening hands the chosen id back to the editor, which loads that
 * collage.
 */
package com.dormerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.dormerex.util.FileStorage;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The collage library: listing, open, duplicate, delete and the empty state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

	CollageCreatorControllerActivity editor;

	@Before
	public void setUp() {
		TestSupport.mountCard();
		editor = TestSupport.editor().get();
	}

	private OpenCollageViewControllerActivity openLibrary() {
		shadowOf(editor).clickMenuItem(R.id.collage_library);
		// The library is started for a result, so it is built from the editor's request intent.
		Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
		OpenCollageViewControllerActivity library = Robolectric.buildActivity(OpenCollageViewControllerActivity.class, request).setup().get();
		TestSupport.idle();
		return library;
	}

	private void tapCollage(OpenCollageViewControllerActivity library, int position, int action) {
		GridView grid = library.findViewById(R.id.myGrid);
		grid.performItemClick(null, position, position);
		// A tap in the grid opens a dialog of actions, whose rows 0, 1 and 2 open, duplicate and
		// delete the collage.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, action, action);
		TestSupport.idle();
	}

	private String name(OpenCollageViewControllerActivity library, int position) {
		return library.collages.get(position).name;
	}

	@Test
	public void emptyLibraryShowsTheEmptyText() {
		OpenCollageViewControllerActivity library = openLibrary();
		assertEquals(View.VISIBLE, library.findViewById(R.id.noSavedCollages).getVisibility());
		assertEquals(View.INVISIBLE, library.findViewById(R.id.myGrid).getVisibility());
	}

	@Test
	public void libraryListsOpensDuplicatesAndDeletes() throws Exception {
		editor.addPictures(TestSupport.photos(2));
		TestSupport.idle();
		String older = editor.collageId;
		// New collage saves the first design and starts the second, which is then saved directly
		// before New collage is chosen again.
		shadowOf(editor).clickMenuItem(R.id.new_collage);
		editor.addPictures(TestSupport.photos(1));
		TestSupport.idle();
		String newer = editor.collageId;
		editor.saveCurrentCollageDesign();
		File newerDesign = new File(FileStorage.getDesignFile(editor, newer));
		File olderDesign = new File(FileStorage.getDesignFile(editor, older));
		// Backdating the older design by a minute fixes the order in which the library must list
		// them.
		olderDesign.setLastModified(newerDesign.lastModified() - 60000);
		File olderJpeg = new File(FileStorage.getCollageJpegFile(editor, older));
		shadowOf(editor).clickMenuItem(R.id.new_collage);

		OpenCollageViewControllerActivity library = openLibrary();
		assertEquals(View.VISIBLE, library.findViewById(R.id.myGrid).getVisibility());
		assertEquals(2, library.collages.size());
		assertEquals(newer, name(library, 0));
		assertEquals(older, name(library, 1));
		assertNotNull(library.collages.get(1).thumbnail);
		assertTrue(olderJpeg.exists());

		// A design newer than its image is rendered again.
		olderJpeg.setLastModified(olderDesign.lastModified() - 60000);
		// Backdating the JPEG past its design makes it stale, so opening the library again must
		// write it anew with a later time.
		long stale = olderJpeg.lastModified();
		library = openLibrary();
		assertTrue(olderJpeg.lastModified() > stale);
		assertEquals(2, library.collages.size());

		tapCollage(library, 1, 1);
		// Duplicating row 1 adds a third collage, listed first as the newest, with its own design
		// file.
		assertEquals(3, library.collages.size());
		String copy = name(library, 0);
		assertTrue(new File(FileStorage.getDesignFile(library, copy)).exists());

		tapCollage(library, 0, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Delete asks for confirmation; after OK the copy's whole folder is gone.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(2, library.collages.size());
		assertFalse(new File(FileStorage.getCollageDir(library, copy)).exists());

		// Row 1 is the older collage again. Opening it finishes the library with the older
		// collage's id in OPEN_COLLAGE_WITH_ID.
		tapCollage(library, 1, 0);
		assertTrue(library.isFinishing());
		ShadowActivity shadow = shadowOf(library);
		assertEquals(older, shadow.getResultIntent().getStringExtra("OPEN_COLLAGE_WITH_ID"));
		// Passing that result to the editor loads the older collage with its two photos decoded.
		shadowOf(editor).receiveResult(library.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		TestSupport.idle();
		assertEquals(older, editor.collageId);
		assertEquals(2, editor.collage.photos.size());
		assertNotNull(editor.collage.bitmapCache.get(editor.collage.photos.get(1)));
	}
}
