/*
 * Plain record for one entry in the collage list; timestamp defaults to the creation time in
 * milliseconds.
 */
package com.dormerex.util;

import android.graphics.Bitmap;

import java.util.Date;

public class CollageItem {
	public String name;
	public Bitmap thumbnail;
	public long timestamp = (new Date()).getTime();
	public String label = "";
}
