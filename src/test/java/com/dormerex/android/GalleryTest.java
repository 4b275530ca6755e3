/*
 * Checks the app's own photo gallery: the editor opens it for a result when Add photos is chosen,
 * taps in the grid pick photos, and Select returns their paths, which the editor copies into the
 * collage. With nothing chosen, Select keeps the gallery open. Setup puts three photos, red, green
 * and blue, in the media provider.
 */
package com.dormerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import com.dormerex.util.FileStorage;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.mountCard();
		TestSupport.MediaProvider.FILES.clear();
		TestSupport.MediaProvider.FILES.addAll(TestSupport.photos(3));
		Robolectric.setupContentProvider(TestSupport.MediaProvider.class, "media");
	}

	@Test
	public void addPhotosOpensGalleryAndSelectAddsTheChosenPhotos() {
		CollageCreatorControllerActivity editor = TestSupport.editor().get();
		shadowOf(editor).clickMenuItem(R.id.add_photos);
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		// Request code 3 marks the gallery request; here no activity is registered for the generic
		// image intent, unlike in EditorTest.
		assertEquals(AndroidCustomGalleryActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(3, request.requestCode);

		AndroidCustomGalleryActivity gallery = Robolectric.buildActivity(AndroidCustomGalleryActivity.class, request.intent).setup().visible().get();
		GridView grid = gallery.gridView;
		// Measuring and laying out the grid gives it child views, so getChildAt returns the tapped
		// cells.
		grid.measure(800, 1200);
		grid.layout(0, 0, 800, 1200);
		assertEquals(3, grid.getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Picks photos 0 and 2, red and blue, and skips green.
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		gallery.findViewById(R.id.selectBtn).performClick();
		assertTrue(gallery.isFinishing());

		ShadowActivity shadowGallery = shadowOf(gallery);
		shadowOf(editor).receiveResult(request.intent, shadowGallery.getResultCode(), shadowGallery.getResultIntent());
		TestSupport.idle();

		// The gallery returns the chosen original paths under this extra, while the editor keeps
		// copies in the collage's images folder.
		ArrayList<String> chosen = shadowGallery.getResultIntent().getStringArrayListExtra("com.dormerex.android.AndroidCustomGalleryActivity.SELECTED_PICTURES");
		assertTrue(chosen.contains(TestSupport.MediaProvider.FILES.get(2)));
		assertTrue(chosen.contains(TestSupport.MediaProvider.FILES.get(0)));
		assertEquals(2, editor.collage.photos.size());
		String imagesDir = FileStorage.getImagesPath(editor, editor.collageId);
		for (String path : editor.collage.photos) {
			assertTrue(path.startsWith(imagesDir));
			assertTrue(new File(path).exists());
			assertNotNull(editor.collage.bitmapCache.get(path));
		}
		Bitmap shown = editor.collage.renderFull();
		assertTrue(TestSupport.shows(shown, Color.RED));
		assertTrue(TestSupport.shows(shown, Color.BLUE));
		// Green was not picked, so it must not appear on the canvas.
		assertFalse(TestSupport.shows(shown, Color.GREEN));
	}

	@Test
	public void selectWithNothingChosenShowsToastAndStaysOpen() {
		// Built without the editor's intent, since only the Select button is under test.
		AndroidCustomGalleryActivity gallery = Robolectric.buildActivity(AndroidCustomGalleryActivity.class).setup().get();
		gallery.findViewById(R.id.selectBtn).performClick();
		assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
		assertFalse(gallery.isFinishing());
		// The result stays cancelled, so a caller would receive no pictures.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
	}
}
