/*
 * Checks editor rules that need no user gestures: how the collage box is fitted into a drawing
 * area, which paths a picker result yields, that the cover photo size is forced to landscape, and
 * that each card-dependent action is refused while the memory card is removed. Each test starts
 * from a fresh editor built after the card is mounted.
 */
package com.dormerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.os.Environment;

import com.dormerex.layout.BoundingBox;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the editor's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

	CollageCreatorControllerActivity editor;

	@Before
	public void setUp() {
		// Must run before the editor is built so that it starts with storage available.
		TestSupport.mountCard();
		editor = TestSupport.editor().get();
	}

	@Test
	public void collageFitsTheCanvasWithItsAspectAndMargin() {
		editor.collage.setSize(800, 600, false);
		BoundingBox wide = editor.computeCollageLayout(1000, 1000);
		// 800 by 600 in a 1000 square fills the width: 992 by 744 keeps the 4:3 aspect and is
		// placed at top 127. The tall case below mirrors it with left and top swapped.
		assertEquals(Arrays.asList(3.0, 127.0, 992.0, 744.0), Arrays.asList(wide.left, wide.top, wide.width, wide.height));
		editor.collage.setSize(600, 800, false);
		BoundingBox tall = editor.computeCollageLayout(1000, 1000);
		assertEquals(Arrays.asList(127.0, 3.0, 744.0, 992.0), Arrays.asList(tall.left, tall.top, tall.width, tall.height));
	}

	@Test
	public void pickerResultsGivePathsFromClipDataOrDataAndDropBlanks() {
		TestSupport.MediaProvider.FILES.clear();
		TestSupport.MediaProvider.FILES.addAll(Arrays.asList("/sdcard/a.jpg", "  ", "/sdcard/c.jpg"));
		Robolectric.setupContentProvider(TestSupport.MediaProvider.class, "media");

		// The data points at a.jpg while the clip holds c.jpg and the blank row. The single
		// expected c.jpg shows that the clip is used in place of the data and that the blank path
		// is dropped.
		Intent multiple = new Intent().setData(TestSupport.MediaProvider.uriOf(0));
		ClipData clip = ClipData.newRawUri("", TestSupport.MediaProvider.uriOf(2));
		clip.addItem(new ClipData.Item(TestSupport.MediaProvider.uriOf(1)));
		multiple.setClipData(clip);
		assertEquals(Arrays.asList("/sdcard/c.jpg"), editor.getPicturesFromIntent(multiple));

		assertEquals(Arrays.asList("/sdcard/a.jpg"), editor.getPicturesFromIntent(new Intent().setData(TestSupport.MediaProvider.uriOf(0))));
		assertTrue(editor.getPicturesFromIntent(new Intent().setData(TestSupport.MediaProvider.uriOf(1))).isEmpty());
		// Id 6 has no row among the three files, so the query finds nothing and the list is empty.
		assertTrue("no row", editor.getPicturesFromIntent(new Intent().setData(TestSupport.MediaProvider.uriOf(5))).isEmpty());
	}

	@Test
	public void coverPhotoSizeIsForcedToLandscape() {
		assertTrue(editor.collage.height > editor.collage.width);
		// Item 5 is the cover photo size; the default canvas is taller than wide, yet the result
		// is 851 by 315.
		new CanvasSizeDialogListener(editor).onClick(null, 5);
		assertEquals(851, editor.collage.width);
		assertEquals(315, editor.collage.height);
	}

	@Test
	public void withoutMemoryCardActionsShowTheDialogInstead() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		int[] items = { R.id.add_photos, R.id.share, R.id.new_collage, R.id.collage_library, R.id.text };
		// Kept to show that New collage was refused and the current collage stayed.
		String id = editor.collageId;
		for (int item : items) {
			ShadowAlertDialog.reset();
			shadowOf(editor).clickMenuItem(item);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Memory card unavailable", shadowOf(dialog).getTitle().toString());
		}
		// Changing the style is refused the same way, and nothing is started.
		editor.changeCollageType(null);
		assertEquals("Memory card unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertEquals(id, editor.collageId);
	}
}
