/*
 * Tests the six collage styles' editing rules and their saved design file. setUp writes one photo
 * per entry in COLORS, each at its own size. It records each photo's path in photos and its
 * decoded bitmap in bitmaps, so a photo's list index is also its colour index. The drawing tests
 * render a collage and use inside to find a point of each photo's colour. They then check that the
 * style's own hit test maps that point back to the same photo's cell. The file tests save with
 * toFileBytes, load with fromBytes, and compare, or alter bytes and expect null.
 */
package com.dormerex.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.dormerex.android.TestSupport;
import com.dormerex.util.CollageUtils;
import com.dormerex.util.FileStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The six layouts' rules and the design file they are saved in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutTest {

	static final int[] COLORS = TestSupport.COLORS;
	static final String ID = "layout-test";

	Context context;
	ArrayList<String> photos = new ArrayList<String>();
	Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	@Before
	public void setUp() throws Exception {
		TestSupport.mountCard();
		context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < COLORS.length; i++) {
			String path = FileStorage.newImageUri(context, ID).getPath();
			// Sizes vary with the index so the styles must fit different aspect ratios; for
			// example, i = 4 gives 200 + 0 by 160 + 50, that is 200×210.
			FileStorage.copyFile(TestSupport.photo("c" + i, 200 + 60 * (i % 2), 160 + 50 * (i % 3), COLORS[i]), path);
			photos.add(path);
			bitmaps.put(path, CollageUtils.decodeScaled(path, 256));
		}
	}

	private Collage[] allStyles() {
		return new Collage[] { new PileLayout(context), new GridCollage(context), new MosaicLayout(context),
				new CenterSymmetricLayout(context), new ZigMosaicCollage(context), new HexagonLayout(context) };
	}

	/**
	 * A LinkedHashSet keeps the sublist order, so photos are restored in index order; the tests
	 * take up to index 6, so COLORS needs at least six colours.
	 */
	private Set<String> photos(int from, int to) {
		return new LinkedHashSet<String>(photos.subList(from, to));
	}

	/**
	 * Each style names its hit test differently, so this dispatches on the concrete class, passing
	 * the collage's current width and height.
	 */
	private int hit(Collage c, PointF p) {
		if (c instanceof PileLayout) return ((PileLayout) c).hitTest(p, c.width, c.height);
		if (c instanceof GridCollage) return ((GridCollage) c).cellIndexAt(p, c.width, c.height);
		if (c instanceof MosaicLayout) return ((MosaicLayout) c).cellIndexAt(p, c.width, c.height);
		if (c instanceof ZigMosaicCollage) return ((ZigMosaicCollage) c).findCellAt(p, c.width, c.height);
		return ((HexagonLayout) c).findCellAt(p, c.width, c.height);
	}

	private boolean shown(Collage c, String photo) {
		for (Cell cell : c.photoSlots) {
			if (photo.equals(cell.photo)) return true;
		}
		return false;
	}

	/** A point well inside a region of the colour, or null when the colour is not drawn. */
	private static PointF inside(Bitmap b, int color) {
		// Scans every third pixel, keeping an 8-pixel margin so that every probe offset stays
		// inside the bitmap.
		for (int y = 8; y < b.getHeight() - 8; y += 3) {
			for (int x = 8; x < b.getWidth() - 8; x += 3) {
				boolean all = true;
				// Probes offsets -8, -4, 0, 4 and 8 along both axes, a plus shape, so a point on a
				// thin sliver or an edge is not taken as a region.
				for (int d = -8; d <= 8 && all; d += 4) {
					all = near(b.getPixel(x + d, y), color) && near(b.getPixel(x, y + d), color);
				}
				if (all) return new PointF(x, y);
			}
		}
		return null;
	}

	private static boolean near(int p, int c) {
		// The summed channel distance must stay under 40, which tolerates scaling and filtering: a
		// difference of (10, 10, 10) sums to 30 and passes, while (20, 15, 10) sums to 45 and
		// fails.
		return Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c)) < 40;
	}

	private void assertEachPhotoDrawnAndHit(Collage c) {
		Bitmap drawn = c.renderFull();
		for (String photo : c.photos) {
			PointF p = inside(drawn, COLORS[photos.indexOf(photo)]);
			if (p == null && c instanceof PileLayout) continue; // a pile may cover a photo whole
			assertNotNull(c.style + " draws " + photo, p);
			int index = hit(c, p);
			assertTrue(c.style + " hit", index >= 0);
			assertEquals(c.style + " hit test", photo, c.photoSlots.get(index).photo);
		}
	}

	@Test
	public void eachLayoutHitTestsRemovesRefillsAndGrows() {
		for (Collage c : allStyles()) {
			c.restorePhotos(photos(0, 3), bitmaps);
			assertEquals(3, c.photos.size());
			assertEachPhotoDrawnAndHit(c);

			// The path is read before removal, because after it index 1 names another photo.
			String gone = c.photos.get(1);
			// Removal is by index into photos, not by path.
			c.removeMissingPhotos(Collections.singleton(1));
			assertEquals(2, c.photos.size());
			assertFalse(c.style + " keeps no cell of a removed photo", shown(c, gone));
			assertNull(c.bitmapCache.get(gone));
			assertFalse(c.photoSlots.isEmpty());

			c.restorePhotos(Collections.singleton(gone), bitmaps);
			assertEquals(3, c.photos.size());
			assertTrue(c.style + " refills", shown(c, gone));

			c.restorePhotos(photos(3, 6), bitmaps);
			assertEquals(6, c.photos.size());
			for (String photo : photos) {
				assertTrue(c.style + " grows to show every photo", shown(c, photo));
			}
			assertEachPhotoDrawnAndHit(c);
		}
	}

	@Test
	public void designFileRoundTripsEveryStyle() {
		for (Collage c : allStyles()) {
			c.setSize(800, 600, false);
			c.restorePhotos(photos(0, 4), bitmaps);
			c.addText();
			c.textItems.get(0).text = "Hello";
			c.backgroundColor = Color.DKGRAY;
			// The bytes are taken before drawing and again after it, so any change drawing makes
			// to the cells shows up as a byte difference.
			byte[] saved = c.toFileBytes();
			c.renderSmall();
			assertArrayEquals(c.style + " drawing leaves the cells as they are", saved, c.toFileBytes());

			Collage back = Collage.fromBytes(context, saved, ID);
			assertNotNull(c.style, back);
			assertEquals(c.getClass(), back.getClass());
			assertEquals(c.photos, back.photos);
			assertEquals(c.photoSlots.size(), back.photoSlots.size());
			for (int i = 0; i < c.photoSlots.size(); i++) {
				assertEquals(c.photoSlots.get(i).photo, back.photoSlots.get(i).photo);
			}
			assertEquals(800, back.width);
			assertEquals(600, back.height);
			assertEquals(Color.DKGRAY, back.backgroundColor);
			assertEquals("Hello", back.textItems.get(0).text);
			// The loaded copy gets its bitmaps before both renderings are compared pixel for pixel
			// with sameAs.
			Collage.loadBitmaps(back);
			assertTrue(c.style + " draws the same", c.renderFull().sameAs(back.renderFull()));
		}
	}

	@Test
	public void designFileRejectsDamagedOrForeignData() {
		Collage c = new GridCollage(context);
		c.restorePhotos(photos(0, 2), bitmaps);
		byte[] good = c.toFileBytes();
		assertNotNull(Collage.fromBytes(context, good, ID));

		assertNull("short", Collage.fromBytes(context, Arrays.copyOf(good, 201), ID));
		assertNull("missing", Collage.fromBytes(context, null, ID));
		assertNull("magic", Collage.fromBytes(context, flip(good, 3), ID));
		byte[] newer = good.clone();
		// Byte 8 is raised to 2, and the 16-byte MD5 of the first 170 bytes is rewritten at offset
		// 170, so the header checksum still holds and only the version differs.
		newer[8] = 2;
		// A newer file carries a header checksum of its own.
		System.arraycopy(org.apache.commons.codec.digest.DigestUtils.md5(Arrays.copyOf(newer, 170)), 0, newer, 170, 16);
		assertNull("newer version", Collage.fromBytes(context, newer, ID));
		// Restoring version 1 with a checksum computed the same way must load, which shows that
		// the rejection above comes from the version and not from the rewritten checksum.
		newer[8] = 1;
		System.arraycopy(org.apache.commons.codec.digest.DigestUtils.md5(Arrays.copyOf(newer, 170)), 0, newer, 170, 16);
		assertNotNull("version 1 with its checksum", Collage.fromBytes(context, newer, ID));
		// Byte 100 lies inside the checksummed first 170 bytes, and its checksum is left stale.
		assertNull("header checksum", Collage.fromBytes(context, flip(good, 100), ID));
		assertNull("json checksum", Collage.fromBytes(context, flip(good, good.length - 3), ID));
		// The file is written afresh after the change, so both checksums are valid and only the
		// style name is unknown.
		c.style = "spiral";
		assertNull("unknown style", Collage.fromBytes(context, c.toFileBytes(), ID));
	}

	private static byte[] flip(byte[] data, int index) {
		byte[] copy = data.clone();
		// XOR with 1 toggles the lowest bit, so the byte always changes, and the clone leaves good
		// intact for the next case.
		copy[index] ^= 0x01;
		return copy;
	}

	@Test
	public void loadingDropsPhotosWhoseFilesAreGone() {
		Collage c = new MosaicLayout(context);
		c.restorePhotos(photos(0, 3), bitmaps);
		byte[] data = c.toFileBytes();
		// The file is deleted after the bytes are saved, so the stored design still lists the
		// photo that is gone.
		assertTrue(new java.io.File(photos.get(0)).delete());
		Collage back = Collage.fromBytes(context, data, ID);
		assertEquals(2, back.photos.size());
		assertFalse(shown(back, photos.get(0)));
	}
}
