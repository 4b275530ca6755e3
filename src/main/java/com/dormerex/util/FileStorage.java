/*
 * Maps collage ids to folders and files under the app's external files area, and reads, writes,
 * copies and deletes them there. Each collage path is built from getAppFilesDir through
 * getCollageListDir and getCollageDir, so all helpers agree on the same layout. Folders are
 * created only when needed, by the save and image methods, which call mkdirs before writing. Most
 * failures are logged and returned as false or null rather than thrown.
 */
package com.dormerex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Path helpers on external storage. Layout: files/CollageList/<id>/{design.dormerex,
 * collage.jpg, Images/}.
 */
public class FileStorage {
	
	/**
	 * Builds and creates Android/data/<package>/files on external storage and returns its absolute
	 * path, or null when there is no external storage directory; every collage path builds on this
	 * one.
	 */
	static public String getAppFilesDir(Context context) {
		File f = null;
		File dir = Environment.getExternalStorageDirectory();
		if (dir != null) {
			f = new File(dir, "Android");
			f = new File(f, "data");
			f = new File(f, context.getPackageName());
			f = new File(f, "files");

			f.mkdirs();

			return f.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * Only joins the id onto the list folder; nothing is created or checked.
	 */
	public static String getCollageDir(Context context, String collageId) {
		String collageListDir = getCollageListDir(context);
		File collageDir = new File(collageListDir, collageId);
		return collageDir.getAbsolutePath();
	}
	
	/**
	 * Returns null when the app files folder is unavailable.
	 */
	public static String getCollageListDir(Context context) {
		String appsDirStr = getAppFilesDir(context);
		if (appsDirStr != null) {
			File appsDir = new File(appsDirStr);
			return new File(appsDir, "CollageList").getAbsolutePath();
		}
		return null;
	}
	
	public static String getImagesPath(Context context, String collageId) {
		return new File(new File(FileStorage.getCollageDir(context, collageId)), "Images").getAbsolutePath();
	}
	
	public static String getDesignFile(Context context, String collageId) {
		return new File(new File(FileStorage.getCollageDir(context, collageId)), "design.dormerex").getAbsolutePath();
	}
	
	public static String getCollageJpegFile(Context context, String collageId) {
		return new File(new File(FileStorage.getCollageDir(context, collageId)), "collage.jpg").getAbsolutePath();
	}
	
	/**
	 * Puts an empty .nomedia marker at the root of the app files folder so the media scanner skips
	 * images stored under it; createNewFile leaves an existing marker alone, and errors are only
	 * logged.
	 */
	public static void createNoMediaFile(Context context) {
		String appsDirStr = getAppFilesDir(context);
		if (appsDirStr != null) {
			File appsDir = new File(appsDirStr);
			File nomedia = new File(appsDir, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch(Exception ex) {
				android.util.Log.w("SaveCollageUtilityF", ex);
			}
		}
	}
	
	/**
	 * Returns the path for imageName inside the collage's Images folder; nothing is created.
	 */
	public static String getImagePath(Context context, String imageName, String collageId) {
		String dir = FileStorage.getImagesPath(context, collageId);
		File image = new File(dir, imageName);
		return image.getAbsolutePath();
	}
	
	public static boolean deleteCollageDir(Context context, String collageId) {
		// This guard matters because an empty id resolves to the CollageList folder itself, and
		// deleting that would remove every collage.
		if (collageId == null || collageId.length() <= 0) return false;
		File dir = new File(FileStorage.getCollageDir(context, collageId));
		
		try {
			// Deletes the whole collage folder recursively; a folder that does not exist still
			// counts as success.
			FileUtils.deleteDirectory(dir);
		} catch(Exception ex) {
			android.util.Log.w("SaveCollageUtilityF", ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false on any IO error; the streams are closed on that path too.
	 */
	public static boolean copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File fromF = new File(from);
			File toF = new File(to);
			
			in = new BufferedInputStream(new FileInputStream(fromF));
			out = new BufferedOutputStream(new FileOutputStream(toF));
			
			// Copies 1 KB at a time until read reports the end of the stream.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// Closing here flushes the buffered output, so a failed final write surfaces as an
			// IOException and returns false; the quiet closes in finally then act on streams that
			// are already closed.
			in.close();
			out.close();
		} catch (FileNotFoundException ex) {
			android.util.Log.w("SaveCollageUtilityF", ex);
			return false;
		} catch (IOException ex) {
			android.util.Log.w("SaveCollageUtilityF", ex);
			return false;
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		return true;
	}
	
	public static boolean saveDesign(Context context, String collageId, byte[] data) {
		if (collageId == null || collageId.length() <= 0) return false;
		// Null or empty ids and data are rejected before storage is touched, so an empty design
		// never replaces a saved one.
		if (data == null || data.length <= 0) return false;
		
		// Returns true only if the write succeeds and the design file exists after it. A write
		// error is logged and gives false, even when an older file is still there.
		File f = new File(getCollageDir(context, collageId));
		// mkdirs creates the collage folder on its first save, and the exists check catches a
		// failed creation.
		f.mkdirs();
		if(f.exists()) {
			String designFile = FileStorage.getDesignFile(context, collageId);
			
			FileOutputStream designFileOutputStream = null;
			try {
				// FileOutputStream truncates any existing design file before writing to it.
				designFileOutputStream = new FileOutputStream(designFile);
				designFileOutputStream.write(data);
				designFileOutputStream.close();
			} catch (Exception e) {
				android.util.Log.w("SaveCollageUtilityF", e);
				IOUtils.closeQuietly(designFileOutputStream);
				return false;
			}
			
			f = new File(designFile);
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the design file is missing or cannot be read.
	 */
	public static byte[] readDesign(Context context, String collageId) {
		String designFile = FileStorage.getDesignFile(context, collageId);
		File f = new File(designFile);
		return CollageUtils.readBytes(f);
	}
	
	/**
	 * Copies the whole collage folder, including the design, the jpeg and Images, to a folder
	 * named by a new random id and returns that id. It returns null when the copy throws, for
	 * example when the source folder is missing.
	 */
	public static String duplicateCollage(Context context, String collageId) {
		String sourceDir = getCollageDir(context, collageId);
		String newId = CollageUtils.randomId();
		String targetDir = getCollageDir(context, newId);
		File src = new File(sourceDir);
		File target = new File(targetDir);
		try {
			FileUtils.copyDirectory(src, target);
		} catch(Exception ex) {
			android.util.Log.w("SaveCollageUtilityF", ex);
			return null;
		}
		return newId;		
	}
	
	/**
	 * Writes the bitmap as collage.jpg at JPEG quality 80 through a buffered stream and returns
	 * the result of compress; exceptions are logged.
	 */
	public static boolean saveJpeg(Context context, String collageId, Bitmap bmp) {
		if (collageId == null || collageId.length() <= 0) return false;
		if (bmp == null) return false;
		
		File f = new File(getCollageDir(context, collageId));
		// As in saveDesign, the folder is created first and its existence is checked before
		// writing.
		f.mkdirs();
		if(f.exists()) {
			String jpegFile = FileStorage.getCollageJpegFile(context, collageId);
			
			boolean ret = false;
			FileOutputStream jpegFileOutputStream;
			try {
				jpegFileOutputStream = new FileOutputStream(jpegFile);
				BufferedOutputStream bos = new BufferedOutputStream(jpegFileOutputStream);
				ret = bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.close();
			} catch (Exception e) {
				android.util.Log.w("SaveCollageUtilityF", e);
			}
			return ret;
		}
		return false;		
	}
	
	/**
	 * Deletes files in Images that are neither in usedImages nor the background path.
	 * Matching is by file name only.
	 */
	public static void deleteUnlisted(Context context, String collageId, ArrayList usedImages, String backgroundPath) {
		if (collageId == null || collageId.length() <= 0) return;
		String path = FileStorage.getImagesPath(context, collageId);
		File f = new File(path);
		
		if (!f.exists() || !f.isDirectory()) return;
		String[] files = f.list();
		if (files == null || files.length <= 0) return;
		
		// Works on a copy of the folder listing: names that must be kept are struck out, and
		// whatever remains is deleted.
		ArrayList imagesArr = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			imagesArr.add(files[i]);
		}
		
		if (usedImages != null && usedImages.size() > 0) {
			for (Object j : usedImages) {
				// Entries are reduced to file names, so a path in any folder keeps a file here
				// with the same name; an entry with no slash maps to null and keeps nothing.
				String name = CollageUtils.fileNameOf((String) j);
				imagesArr.remove(name);
			}
		}

		if (backgroundPath != null && backgroundPath.length() > 0) {
			String fn = CollageUtils.fileNameOf(backgroundPath);
			imagesArr.remove(fn);
		}

		// For example, with a.jpg, b.jpg and c.jpg present, used image /x/a.jpg and background
		// /y/c.jpg, only b.jpg is deleted; the results of delete are ignored.
		for (Object j : imagesArr) {
			File fileToDelete = new File(f, (String) j);
			fileToDelete.delete();
		}
	}
	
	/**
	 * Creates the Images folder if needed and returns a file Uri for a new random .jpg name there;
	 * the image file itself is not created.
	 */
	public static Uri newImageUri(Context context, String collageId) {
		File imagesDir = new File(FileStorage.getImagesPath(context, collageId));
		imagesDir.mkdirs();
		File photoPath = new File(FileStorage.getImagePath(context, CollageUtils.randomId()+".jpg", collageId));
		return Uri.fromFile(photoPath);
	}
	
}
