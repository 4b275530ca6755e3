/*
 * Gives the tests a mounted card, an editor already started and idle, single-colour JPEG photos, a
 * pixel check for those colours and a media provider that maps ids to the written paths. Tests
 * call mountCard before building activities, and fill MediaProvider.FILES before registering the
 * provider.
 */
package com.dormerex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared set-up: a mounted memory card, background tasks run inline, photos on disk. */
public final class TestSupport {

	private TestSupport() {
	}

	public static void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask work then runs at once on the calling thread, so its results are in place when
		// the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
	}

	static ActivityController<CollageCreatorControllerActivity> editor() {
		ActivityController<CollageCreatorControllerActivity> c =
				Robolectric.buildActivity(CollageCreatorControllerActivity.class).setup();
		// setup takes the editor through create to resume and visible, and idling then runs what
		// those steps posted.
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes a JPEG of one colour outside the app's folders and returns its path. */
	public static String photo(String name, int width, int height, int color) throws Exception {
		// Kept apart from the collage folders, so tests can tell a copied photo from its source.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos");
		dir.mkdirs();
		File f = new File(dir, name + ".jpg");
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getAbsolutePath();
	}

	/** The colours of the test photos, one a photo in turn. */
	public static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };

	public static ArrayList<String> photos(int count) throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Sizes vary with the index: p0 is 120 by 160 red, p1 160 by 140 green, p2 200 by 160
			// blue and p3 120 by 140 yellow. Every call rewrites the same names.
			paths.add(photo("p" + i, 120 + 40 * (i % 3), 160 - 20 * (i % 2), COLORS[i % COLORS.length]));
		}
		return paths;
	}

	/** True when some pixel is close to the colour, as a photo of that colour shows. */
	public static boolean shows(Bitmap b, int color) {
		// Every other row and column is sampled, a quarter of the pixels, which a photo area of
		// one colour still hits.
		for (int y = 0; y < b.getHeight(); y += 2) {
			for (int x = 0; x < b.getWidth(); x += 2) {
				int p = b.getPixel(x, y);
				// Each channel must differ by less than 24, which leaves room for the colour
				// shifts of JPEG compression.
				if (Math.abs(Color.red(p) - Color.red(color)) < 24 && Math.abs(Color.green(p) - Color.green(color)) < 24
						&& Math.abs(Color.blue(p) - Color.blue(color)) < 24) {
					return true;
				}
			}
		}
		return false;
	}

	/** Media store over files the test wrote: rows of _id and _data. Register for authority "media". */
	public static class MediaProvider extends ContentProvider {
		static final List<String> FILES = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
			String last = uri.getLastPathSegment();
			for (int i = FILES.size() - 1; i >= 0; i--) {
				// A numeric last segment selects the single row whose id is the index plus one,
				// and any other URI gets all rows, last file first. An id with no file yields an
				// empty cursor.
				if (!last.matches("\\d+") || Integer.parseInt(last) == i + 1) {
					c.addRow(new Object[] { i + 1, FILES.get(i) });
				}
			}
			return c;
		}

		static Uri uriOf(int index) {
			// Ids start at 1, so uriOf(0) is row id 1 and maps back to FILES.get(0).
			return ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, index + 1);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
