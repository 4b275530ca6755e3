/*
 * Static helpers shared by the collage screens: snapping angles, measuring distance, decoding
 * scaled bitmaps, building cache paths and temp files on external storage, and converting points
 * and boxes to and from maps with short keys. The map helpers come in pairs, so values written by
 * pointToMap and rectToMap can be read back by pointFromMap and rectFromMap. It also has checks
 * for storage state and installed packages, and a memory card warning dialog.
 */
package com.dormerex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Environment;

import com.dormerex.layout.BoundingBox;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class CollageUtils {
	
	/**
	 * Snaps a radian angle to a whole, even number of degrees, cutting toward zero. For example,
	 * 0.1 rad is 5.73°, which is cut to 5 and then to 4, giving about 0.0698 rad; -0.1 rad ends at
	 * -4°.
	 */
	public static double roundAngle(double angle) {
		double m = angle/Math.PI;
		int n = (int)(m * 180);
		n = (n/2)*2;
		return n * Math.PI/180;
	}
	
	public static double distance(PointF p1, PointF p2) {
		double xa = (p1.x - p2.x), ya = (p1.y - p2.y);
		return Math.sqrt(xa*xa + ya*ya);
	}
	
	/**
	 * Decodes with a power-of-two-ish sample size so the larger side is at most about maxSize.
	 */
	public static Bitmap decodeScaled(String pathName, int maxSize) {
		BitmapFactory.Options o = new BitmapFactory.Options();
	    // The first pass reads only the image's dimensions and allocates no pixels.
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, o);
	    
	    // A failed bounds decode, such as for an unreadable or non-image file, leaves outWidth at
	    // -1, so null is returned without a second decode.
	    if (o.outWidth == -1) return null;
	    
	    int width_tmp = o.outWidth, height_tmp = o.outHeight;
	    int scale = 1;
	    if (height_tmp > maxSize || width_tmp > maxSize) {
	    	float hr = ((float) height_tmp)/maxSize;
	    	float wr = ((float) width_tmp)/maxSize;
	    	// For example, a 1000×600 image with maxSize 200 gives a ratio of 5. The decoder may
	    	// round it down to 4, so the result can exceed maxSize.
	    	scale = (int) Math.ceil(wr > hr ? wr : hr);
	    }

	    //Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    // The second pass decodes the pixels; an image that already fits within maxSize keeps
	    // scale 1 and is decoded at full size.
	    o2.inSampleSize = scale;
	    return BitmapFactory.decodeFile(pathName, o2);
	}

    /**
     * Builds Android/data/<package>/cache on external storage and creates it if needed; returns
     * null when there is no external storage directory.
     */
    public static File getCacheDir(Context context) {
		File f = null;
		File dir = Environment.getExternalStorageDirectory();
		if (dir != null) {
			f = new File(dir, "Android");
			f = new File(f, "data");
			f = new File(f, context.getPackageName());
			f = new File(f, "cache");
			f.mkdirs();
		}
		return f;
	}
    
	/**
	 * Random UUID string, used here for collage copies, temp folders and new image names.
	 */
	public static String randomId() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Coordinates are widened to Double so that the Double casts in pointFromMap succeed;
	 * LinkedHashMap keeps pox before poy.
	 */
	public static Map pointToMap(PointF p) {
		Map m = new LinkedHashMap();
		m.put("pox", (double) p.x);
		m.put("poy", (double) p.y);
		return m;
	}
	
	/**
	 * Stores the box's four fields under the short keys that rectFromMap reads.
	 */
	public static Map rectToMap(BoundingBox b) {
		Map m = new LinkedHashMap();
		m.put("rox", b.left);
		m.put("roy", b.top);
		m.put("rwi", b.width);
		m.put("rhe", b.height);
		return m;
	}
	
	/**
	 * A null map gives the origin; otherwise both keys must hold Double values, or the cast or the
	 * unboxing throws.
	 */
	public static PointF pointFromMap(Map m) {
		if (m != null) {
			return new PointF(((Double) m.get("pox")).floatValue(), ((Double) m.get("poy")).floatValue());
		}
		return new PointF(0,0);
	}
	
	/**
	 * A null map gives an empty box at the origin; otherwise all four keys must hold Double
	 * values.
	 */
	public static BoundingBox rectFromMap(Map m) {
		if (m != null) {
			return new BoundingBox(((Double) m.get("rox")).floatValue(), ((Double) m.get("roy")).floatValue(), ((Double) m.get("rwi")).floatValue(), ((Double) m.get("rhe")).floatValue());
		}
		return new BoundingBox(0,0,0,0);
	}
	
	/**
	 * Asks the package manager for the package; the NameNotFoundException it throws for an unknown
	 * name becomes false.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Returns null when the file is missing or on any exception, which is logged; the buffer size
	 * is the file length cast to int.
	 */
	public static byte[] readBytes(File f) {
		try {
			if(f.exists()){
				byte[] fileInByte = new byte[(int) f.length()];
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
				try {
					bis.read(fileInByte);
				} finally {
					// Closing in finally releases the file even when the read throws.
					bis.close();
				}
				return fileInByte;
			}
			else{
				return null;
			}
		} catch (Exception e) {
			android.util.Log.w("UtilityFunctions", e);
			return null;
		}
	}
	
	/**
	 * The first point seeds both corners, so at least one point is needed and an empty list
	 * throws. For (1,5) and (4,2) the box is left 1, top 2, width 3, height 3.
	 */
	public static BoundingBox boundingRect(ArrayList<PointF> points) {
		double ox = points.get(0).x;
		double oy = points.get(0).y;
		double mx = points.get(0).x;
		double my = points.get(0).y;
		for (int i = 0; i < points.size(); i++) {
			PointF p = points.get(i);
			ox = p.x < ox ? p.x : ox;
			oy = p.y < oy ? p.y : oy;
			mx = p.x > mx ? p.x : mx;
			my = p.y > my ? p.y : my;
		}
		return new BoundingBox(ox, oy, mx-ox, my-oy);
	}
	
	/**
	 * Reads two hex digits per byte, high digit first: "a5" gives 0xA5, stored as -91. The length
	 * must be even, because an odd last digit makes charAt(i+1) throw.
	 */
	public static byte[] hexToBytes(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Makes a new random subfolder of the cache folder with an empty .nomedia marker, which tells
	 * the media scanner to skip it. It returns the collage.jpg path inside that folder without
	 * creating the file; a failure to create the marker is only logged.
	 */
	public static File createTempCollageFile(Context context) {
    	File f = CollageUtils.getCacheDir(context);
    	File tempDir = new File(f, CollageUtils.randomId());
		tempDir.mkdirs();
		File nomedia = new File(tempDir, ".nomedia");
		try {
			nomedia.createNewFile();
		} catch(Exception ex) {
			android.util.Log.w("UtilityFunctions", ex);
		}
    	return new File(tempDir, "collage.jpg");
    }
	
	/**
	 * Returns the text after the last slash: "/a/b.jpg" gives "b.jpg", "/a/" gives an empty
	 * string, and a path with no slash gives null.
	 */
	public static String fileNameOf(String path) {
		int i = path.lastIndexOf("/");
		if (i != -1 && i < path.length()) {
			return path.substring(i+1);
		}
		return null;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; a read-only or missing card gives false.
	 */
	public static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Empties the cache folder but keeps it; any failure, such as missing external storage, is
	 * logged and ignored.
	 */
	public static void clearCache(Context context) {
		try {
			File dir = getCacheDir(context);
			FileUtils.cleanDirectory(dir);
		} catch(Exception ex) {
			android.util.Log.w("UtilityFunctions", ex);
		}
	}
	
	/**
	 * The context must be an Activity, because it is cast and made the dialog's owner; the OK
	 * button only closes the dialog.
	 */
	public static void showMemoryCardDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Memory card unavailable");
		builder.setMessage("Memory card is probably being used as USB storage. Disconnect USB to access memory card.");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNeutralButton("OK", new NeutralDialogListener());
		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity((Activity)context);
		dialog.show();
	}
	
}
