/*
 * Holds the state every collage layout shares: photo paths with a cache of small decoded bitmaps,
 * the output size, background settings, shadow values, and text items the user can drag, scale and
 * rotate. Subclasses supply the photo slots, the layout drawing and the background gestures.
 * Saving runs toMap, toJson, toBytes and then toFileBytes, which wraps the JSON in a 202-byte
 * checked header; fromBytes reverses this, builds the subclass named by the "cs" key, calls
 * loadFromMap and drops photos whose files are gone, after which loadBitmaps fills the cache. draw
 * paints the background, then drawLayout, then drawItems. onPressed, onDragged and onReleased
 * route touches to the text-item handlers or the background hooks, and all of them share
 * dragStart, dragPrevious, dragCurrent, selectedIndex and hoverIndex.
 */
package com.dormerex.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.dormerex.android.R;
import com.dormerex.util.CollageUtils;
import com.dormerex.util.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class Collage {
	/**
	 * Full file paths. Positions in this list are the indices handed to removeMissingPhotos; toMap
	 * saves only file names, and loadFromMap rebuilds full paths from them.
	 */
	public ArrayList<String> photos = new ArrayList<String>();
	/**
	 * Keyed by photo path, holding the versions loadBitmaps decodes with
	 * CollageUtils.decodeScaled(path, 256); getBitmap reads it for on-screen drawing.
	 */
	public HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	/**
	 * Output size in pixels. renderFull uses it directly, renderSmall and renderLarge scale it,
	 * and setSize and setOrientation change or swap it.
	 */
	public int height = 840;
	public int width = 560;
	
	public boolean hasBackground = false;
	public boolean backgroundTiled = false;
	public String backgroundPath = null;
	public Bitmap backgroundBitmap = null;
	/**
	 * Painted only when the background is neither tiled nor an image.
	 */
	public int backgroundColor = Color.argb(255, 0xF4, 0xF4, 0xF4);
	
	/**
	 * This class only stores these values, saves and restores them, and copyFrom copies the shadow
	 * ones.
	 */
	double spacing = 0.05;
	boolean showIds = true;
	
	double shadowOffsetX = 0.25;
	double shadowOffsetY = 0.25;
	double shadowBlur = 0.4;

	/**
	 * Saved under "cs"; fromBytes uses that string to choose which subclass to build.
	 */
	public String style;
	
	public ArrayList<TextItem> textItems = new ArrayList<TextItem>();
	/**
	 * Each Cell is saved under "pp" and restored through createPhotoSlot, so the subclass decides
	 * the cell type.
	 */
	ArrayList<Cell> photoSlots = new ArrayList<Cell>();
	/**
	 * Keyed by full photo path but saved under "pfrl" by file name only.
	 */
	HashMap<String, PointF> photoFrameLocations = new HashMap<String, PointF>();
	
	public boolean dirty = false;
	
	/**
	 * -1 means nothing is hovered. This class only resets it; the touch routers treat a non -1
	 * value with no selected text as a background gesture.
	 */
	int hoverIndex = -1;
	
	//drag handling
	PointF dragStart;
	/**
	 * dragSelected moves items by the difference between the previous and the current points, and
	 * scales them by the ratio of their distances from the item centre.
	 */
	PointF dragPrevious;
	PointF dragCurrent;
	/**
	 * Index into textItems, or -1 when no text item is selected.
	 */
	public int selectedIndex = -1;
	/**
	 * Rotation of the selected item at the moment the press landed on the rotate icon.
	 * dragSelected adds the total swept angle to it instead of summing small steps.
	 */
	double startRotation;
	
	boolean inert = false;
	
	/**
	 * dragging is true from the first drag until release; rotating is true when the press began on
	 * the rotate icon.
	 */
	boolean dragging = false;
	boolean rotating = false;
	
	//multi touch support
	boolean primaryMode = false;
	/**
	 * When exactly one mode is true, events reach only the text items (primary) or only the
	 * background (secondary). When neither is true both are tried, and when both are true the
	 * press, drag and release routers do nothing.
	 */
	boolean secondaryMode = false;
			
	Bitmap moveIcon;
	Bitmap rotateIcon;
	Bitmap plusIcon;
	/**
	 * Top-left corner of the rotate handle in canvas pixels; beginPress hit-tests against it and
	 * drawItems draws it there.
	 */
	PointF rotateIconPosition;
	PointF initialPosition;
	/**
	 * Overrides each item's shadowsEnabled in drawItems when set.
	 */
	public boolean shadowsDisabled;

	/**
	 * Decodes the three handle icons. rotateIcon must be loaded because beginPress, drawItems and
	 * updateRotateIconPosition use its size.
	 */
	public Collage(Context context) {
		moveIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.move1);
		rotateIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.rotate_scale1);
		plusIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.plus);
		
		rotateIconPosition = new PointF(100, 100);		
		initialPosition = new PointF(100, 100);
		
		shadowsDisabled = false;
	}

	/**
	 * Returns null whenever a check fails: fewer than 202 bytes, wrong magic, a version byte above
	 * 1, a bad header MD5, a JSON block outside the data, a bad JSON MD5, or an unknown style.
	 */
	public static Collage fromBytes(Context context, byte[] data, String collageId) {
		Collage result = null;
		if (data == null || data.length < 202) {
			Log.w("Collage", "data smaller than needed");
		} else {
			//magic is first 8 bytes
			byte[] magicBytes = CollageUtils.hexToBytes("8610AA2431A6BE5C");
			byte[] collageMagic = new byte[8];
			System.arraycopy(data, 0, collageMagic, 0, collageMagic.length);
			// The first 8 bytes must equal the constant that toFileBytes writes.
			if (!Arrays.equals(magicBytes, collageMagic)) {
				Log.w("Collage", "magic not equal");
			} else if (data[8] <= 1) {
				//next byte is version, newer versions are not read
				//the byte after it is compression, which is not checked
				byte[] headerMd5 = new byte[16];
				// The header MD5 sits at offset 170 (202 - 32) and covers bytes 0 to 169.
				System.arraycopy(data, 202 - 32, headerMd5, 0, 16);

				byte[] headerBytes = new byte[202 - 32];
				System.arraycopy(data, 0, headerBytes, 0, 202 - 32);
				byte[] hashedMd5 = DigestUtils.md5(headerBytes);

				//now check the header md5 signature to see if the header is ok
				if (!Arrays.equals(headerMd5, hashedMd5)) {
					Log.w("Collage", "header md5 not valid");
				} else {

					//below is format
					//8 bytes are magic
					//1 byte is version
					//1 byte is compression
					//32 bytes are length string stuff i.e. "202,2000,"

					//read the location and size of the json block
					byte[] rawLengthData = new byte[32];
					// The length field is the 32 bytes after the magic, version and compression
					// bytes, at offsets 10 to 41.
					System.arraycopy(data, 10, rawLengthData, 0, 32);
					String lengthStr = null;
					try {
						lengthStr = new String(rawLengthData, "UTF-8");
					} catch (Exception e) {
					}

					// For "202,2000," padded with '0' characters, the split gives "202", "2000"
					// and a run of zeros; only the first two parts are used.
					String[] lengthParts = lengthStr.split(",");
					int jsonBlockLocation = Integer.valueOf(lengthParts[0]);
					int jsonBlockSize = Integer.valueOf(lengthParts[1]);

					// The sum is done in long so two large ints cannot wrap to a negative value
					// and slip past the bounds check.
					if (jsonBlockLocation < 0 || jsonBlockSize < 0 || (long) jsonBlockLocation + jsonBlockSize > data.length) {
						Log.w("Collage", "json block outside of data");
						return null;
					}

					//get the json block data
					byte[] jsonData = new byte[jsonBlockSize];
					System.arraycopy(data, jsonBlockLocation, jsonData, 0, jsonBlockSize);

					//calculate the md5 of the json data
					byte[] jsonDataMd5 = DigestUtils.md5(jsonData);

					byte[] rawJsonMd5Data = new byte[16];
					// The JSON MD5 follows the header MD5, at offsets 186 to 201.
					System.arraycopy(data, 202 - 32 + 16, rawJsonMd5Data, 0, 16);

					if (!Arrays.equals(jsonDataMd5, rawJsonMd5Data)) {
						Log.w("Collage", "md5 doesn't match");
					} else {

						String jsonStr = null;
						try {
							jsonStr = new String(jsonData, "UTF-8");
						} catch (Exception e) {
						}
						Log.i("Collage", "JSON data read:" + jsonStr);

						ObjectMapper mapper = new ObjectMapper();
						Map jsonMap = null;
						try {
							// Jackson reads JSON integers as Integer and decimals as Double, and
							// loadFromMap casts to exactly these types.
							jsonMap = mapper.readValue(jsonStr, Map.class);
						} catch (Exception e) {
						}

						String s = (String) jsonMap.get("cs");
						Collage collage = null;
						// These six style strings are the only ones recognised; any other value
						// leaves collage null, so null is returned.
						if ("pile".equals(s)) {
							collage = new PileLayout(context);
						} else if ("grid".equals(s)) {
							collage = new GridCollage(context);
						} else if ("mosaic".equals(s)) {
							collage = new MosaicLayout(context);
						} else if ("centerframe".equals(s)) {
							collage = new CenterSymmetricLayout(context);
						} else if ("zigmosaic".equals(s)) {
							collage = new ZigMosaicCollage(context);
						} else if ("hexagon".equals(s)) {
							collage = new HexagonLayout(context);
						} else {
							Log.w("Collage", "collage style not found");
						}

						if (collage != null) {
							// Runs first because it turns the stored file names into the full
							// paths checked below.
							collage.loadFromMap(context, jsonMap, collageId);
							
							ArrayList<String> photos = collage.photos;
							
							Set missingIndices = new HashSet();
							// Collects the indices of every missing file and passes them as one
							// set, so each index refers to a position in the list as it was
							// loaded.
							for (int i = 0; i < photos.size(); i++) {
								String photoPath = photos.get(i);
								File photoFile = new File(photoPath);

								if (!photoFile.exists()) {
									missingIndices.add(i);
								}
							}

							if (missingIndices.size() > 0) {
								collage.removeMissingPhotos(missingIndices);
							}
							
							// A background file that no longer exists clears all three background
							// fields, so draw falls back to backgroundColor.
							if(collage.backgroundPath != null && collage.backgroundPath.length() > 0) {
								File f = new File(collage.backgroundPath);
								if(!f.exists()) {
									//clear
									collage.backgroundPath = null;
									collage.backgroundBitmap = null;
									collage.hasBackground = false;
								}
							}
							
							// Cleared after the pruning calls, so the returned collage starts with
							// no unsaved changes from loading.
							collage.dirty = false;
						}
						result = collage;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Decodes each photo with decodeScaled(path, 256). A null result is treated like a missing
	 * file and pruned through removeMissingPhotos.
	 */
	public static void loadBitmaps(Collage collage) {
		ArrayList<String> photos = collage.photos;
		Set missingIndices = new HashSet();
		for (int i = 0; i < photos.size(); i++) {
			String photoPath = photos.get(i);
			Bitmap bitmap = CollageUtils.decodeScaled(photoPath, 256);
			if (bitmap != null) {
				collage.bitmapCache.put(photoPath, bitmap);
			} else {
				missingIndices.add(i);
			}
		}

		if (missingIndices.size() > 0) {
			collage.removeMissingPhotos(missingIndices);
		}
		
		//load background
		if(collage.hasBackground && collage.backgroundPath != null && collage.backgroundPath.length() > 0) {
			// setBackgroundImage changes the fields only if decoding succeeds; otherwise they stay
			// as loaded.
			collage.setBackgroundImage(collage.backgroundPath);
		}		
	}

	/**
	 * Receives zero-based indices into photos.
	 */
	public abstract void removeMissingPhotos(Set<Integer> missingPhotoIndices);
	public abstract void restorePhotos(Set<String> newPhotos, Map<String, Bitmap> bitmaps);

	public abstract void relayout();

	public abstract Cell createPhotoSlot();

	/**
	 * isFull is true when renderBitmap exports an image and false when drawing on screen.
	 */
	public abstract void drawLayout(Canvas canvas, double width, double height, boolean isFull);
	
	/**
	 * Background gesture hooks, called by the routers with the canvas width and height.
	 */
	public abstract void pressBackground(PointF point, double w, double h);
	public abstract void dragBackground(PointF point, double w, double h);
	public abstract void releaseBackground(PointF point, double w, double h);

	public abstract void shuffle();

	/**
	 * Returns radians in (-π, π] for the vector from p1 to p2. Canvas y grows downward, so a
	 * positive angle turns clockwise on screen.
	 */
	public double angleBetween(PointF p1, PointF p2) {
		float dy = (p2.y - p1.y);
		float dx = (p2.x - p1.x);

		return Math.atan2(dy, dx);
	}

	/**
	 * Walks from last to first, so the topmost item (the one drawn last) wins. It builds the same
	 * translate-and-rotate transform drawItems uses, inverts it to map the touch into the item's
	 * own frame, and tests a box centred on the origin. Returns -1 on a miss.
	 */
	public int findItemAt(PointF point, double w, double h) {
		for (int i = textItems.size() - 1; i >= 0; i--) {
			TextItem textItem = textItems.get(i);

			//invert translate to convert to item coordinates
			Matrix m = new Matrix();
			m.preTranslate((float) w * textItem.center.x, (float) h * textItem.center.y);
			//invert rotation
			m.preRotate((float) (textItem.rotation * (180 / Math.PI)));
			Matrix m2 = new Matrix();
			m.invert(m2);
			float[] pts = new float[]{point.x, point.y};
			m2.mapPoints(pts);
			PointF p = new PointF(pts[0], pts[1]);
			Rect bounds = new Rect();
			Paint p1 = textItem.createPaint(w);
			p1.getTextBounds(textItem.text, 0, textItem.text.length(), bounds);

			BoundingBox bb = new BoundingBox(-Math.abs(bounds.width()) / 2.0, -Math.abs(bounds.height()) / 2.0, Math.abs(bounds.width()), Math.abs(bounds.height()));
			// Adds an 8px margin on every side. Text bounds of 100x40 give a box from (-50,-20);
			// the hit box starts at (-58,-28) and is 116x56.
			BoundingBox bb2 = new BoundingBox(bb.left - 8, bb.top - 8, bb.width + 16, bb.height + 16);

			if (bb2.contains(p)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws with isFull true, so selection handles are left out and photos are decoded at the
	 * larger size.
	 */
	public Bitmap renderBitmap(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(b);
		draw(c, width, height, true);
		return b;
	}

	/**
	 * isFull decodes again with size 800 on every call. Otherwise only the cache is read, which
	 * returns null for a path it does not hold.
	 */
	public Bitmap getBitmap(String photoPath, boolean isFull) {
		Bitmap bitmap;
		if (isFull) {
			System.gc();
			bitmap = CollageUtils.decodeScaled(photoPath, 800);
		} else {
			bitmap = bitmapCache.get(photoPath);
		}
		return bitmap;
	}

	public Size fitSize(Bitmap bitmap, PointF alignmentPoint, Size frameSize) {
		double width = bitmap.getWidth();
		double height = bitmap.getHeight();
		double w = 1;
		// Normalises the image to width 1 and height equal to its aspect ratio; alignmentPoint
		// uses the same units.
		double h = w * (height / width);
		Size mySize = new Size(w, h);
				
		double minWidth;
		double minHeight;
		//find the bounding rectangle of the alignment point
		if (alignmentPoint.x <= mySize.width / 2 && alignmentPoint.y <= mySize.height / 2) {
			//top left
			minWidth = 2 * alignmentPoint.x;
			minHeight = 2 * alignmentPoint.y;
		} else if (alignmentPoint.x <= mySize.width / 2 && alignmentPoint.y >= mySize.height / 2) {
			//bottom left
			minWidth = 2 * alignmentPoint.x;
			minHeight = 2 * (mySize.height - alignmentPoint.y);
		} else if (alignmentPoint.x >= mySize.width / 2 && alignmentPoint.y <= mySize.height / 2) {
			//top right
			minWidth = 2 * (mySize.width - alignmentPoint.x);
			minHeight = 2 * alignmentPoint.y;
		} else {
			//bottom right
			minWidth = 2 * (mySize.width - alignmentPoint.x);
			minHeight = 2 * (mySize.height - alignmentPoint.y);
		}

		double newWidth;
		double newHeight;
		// Shrinks that rectangle to the frame's aspect ratio. With a centred point on the 1 x 0.75
		// image and a 200x200 frame, 1 < 1.333, so the result is 0.75 x 0.75.
		if ((frameSize.width / frameSize.height) < (minWidth / minHeight)) {
			//scale to available height
			newHeight = minHeight;
			newWidth = (frameSize.width / frameSize.height) * minHeight;
		} else {
			//scale to available width
			newWidth = minWidth;
			newHeight = (frameSize.height / frameSize.width) * minWidth;
		}
		
		return new Size(newWidth, newHeight);
	}

	/**
	 * Uses short keys. Paths become bare file names, and loadFromMap turns them back through
	 * FileStorage.getImagePath and the collage id. "bip" is written only for a non-empty path.
	 */
	public Map toMap(Map root) {
		root.put("os_version_key", Build.VERSION.SDK_INT);
		root.put("description", "Collage created using DormeRex for Android application from www.collage-maker.example");
		root.put("cs", style);
		
		ArrayList photos = new ArrayList();
		for(String photoPath : this.photos) {
			photos.add(CollageUtils.fileNameOf(photoPath));
		}
		
		root.put("is", photos);
		root.put("h", height);
		root.put("w", width);
		
		root.put("ibi", hasBackground);
		root.put("ibt", backgroundTiled);
		if(backgroundPath != null && backgroundPath.length() > 0) {
			root.put("bip", CollageUtils.fileNameOf(backgroundPath));
		}
		root.put("bc", backgroundColor);
		
		root.put("sp", spacing);
		root.put("ids", showIds);
		root.put("sx", shadowOffsetX);
		root.put("sy", shadowOffsetY);
		root.put("sbl", shadowBlur);
		
		ArrayList tp = new ArrayList();
		for(TextItem textItem : textItems) {
			tp.add(textItem.toMap());
		}
		root.put("tp", tp);
	
		ArrayList pp = new ArrayList();
		for(Cell cell : photoSlots) {
			pp.add(cell.toMap());
		}
		root.put("pp", pp);
		
		//write restored photo locations
		Map pfrl = new LinkedHashMap();
		ArrayList<String> keys = new ArrayList<String>(photoFrameLocations.keySet());
		for(String key : keys) {
			PointF locationPoint = photoFrameLocations.get(key);
			if(locationPoint != null) {
				String fileName = CollageUtils.fileNameOf(key);
				pfrl.put(fileName, CollageUtils.pointToMap(locationPoint));			
			}
		}
		root.put("pfrl", pfrl);
		
		return root;
	}

	/**
	 * Puts the icon 60px right of the item centre, vertically centred, unless the centre is within
	 * 120px of the right edge. Then it tries 60px below, unless within 160px of the bottom;
	 * otherwise 60px to the left. With w=480 and center.x=0.9, x=432 is not below 360, so the
	 * right-hand spot is skipped.
	 */
	public void updateRotateIconPosition(double w, double h) {
		if (selectedIndex >= 0) {
			TextItem textItem = textItems.get(selectedIndex);
			PointF rotateIconPos = new PointF((float) (textItem.center.x * w), (float) (textItem.center.y * h));
			if (rotateIconPos.x < w - 120) {
				rotateIconPosition = new PointF(rotateIconPos.x + 60, rotateIconPos.y - rotateIcon.getHeight() / 2);
			} else if (rotateIconPos.y < h - 160) {
				rotateIconPosition = new PointF(rotateIconPos.x - rotateIcon.getWidth() / 2, rotateIconPos.y + 60);
			} else {
				rotateIconPosition = new PointF(rotateIconPos.x - 60 - rotateIcon.getWidth(), rotateIconPos.y - rotateIcon.getHeight() / 2);
			}
		}
	}

	/**
	 * Hover is cleared as well. An out-of-range index leaves nothing selected.
	 */
	public void selectItem(int index) {
		clearSelection();
		if (textItems.size() > 0 && index >= 0 && index < textItems.size()) {
			selectedIndex = index;
		}
	}

	/**
	 * With keepOrient, the longer of w and h goes to whichever side is currently longer; a square
	 * counts as portrait. At 560x840, setSize(1200, 800, true) gives height 1200 and width 800.
	 */
	public void setSize(int w, int h, boolean keepOrient) {
		clearSelection();
		if (keepOrient) {
			int width = (w > h) ? w : h;
			int height = (w <= h) ? w : h;

			if (this.height >= this.width) {
				this.height = width;
				this.width = height;
			} else {
				this.height = height;
				this.width = width;
			}
		} else {
			this.width = w;
			this.height = h;
		}
	}

	/**
	 * Every key is optional, and a missing one keeps the current value. The photo, text, slot and
	 * frame-location collections are always cleared first.
	 */
	public void loadFromMap(Context context, Map jsonMap, String collageId) {
		photos.clear();
		List jsonPhotos = (List)jsonMap.get("is");
		if (jsonPhotos != null) {
			for (String filePath : (List<String>)jsonPhotos) {
				String imagePath = FileStorage.getImagePath(context, filePath, collageId);
	
				photos.add(imagePath);
			}
		}
		
		if (jsonMap.containsKey("h")) {
			height = (Integer) jsonMap.get("h");
		}
		if (jsonMap.containsKey("w")) {
			width = (Integer) jsonMap.get("w");
		}
		if (jsonMap.containsKey("ibi")) {
			hasBackground = (Boolean) jsonMap.get("ibi");
		}		
		if (jsonMap.containsKey("ibt")) {
			backgroundTiled = (Boolean) jsonMap.get("ibt");
		}
		if (jsonMap.containsKey("bip")) {
			String backgroundPath = (String) jsonMap.get("bip");
			backgroundPath = FileStorage.getImagePath(context, backgroundPath, collageId);
			this.backgroundPath = backgroundPath;
		}		
		if (jsonMap.containsKey("bc")) {
			backgroundColor = (Integer) jsonMap.get("bc");
		}
		if (jsonMap.containsKey("sp")) {
			spacing = (Double) jsonMap.get("sp");
		}
		if (jsonMap.containsKey("ids")) {
			showIds = (Boolean) jsonMap.get("ids");
		}
		if (jsonMap.containsKey("sx")) {
			shadowOffsetX = (Double) jsonMap.get("sx");
		}
		if (jsonMap.containsKey("sy")) {
			shadowOffsetY = (Double) jsonMap.get("sy");
		}
		if (jsonMap.containsKey("sbl")) {
			shadowBlur = (Double) jsonMap.get("sbl");
		}
		
		textItems.clear();
		ArrayList tp = (ArrayList) jsonMap.get("tp");
		if (tp != null) {
			for (Object obj : tp) {
				TextItem textItem = new TextItem();
				textItem.applyMap((Map) obj);
				textItems.add(textItem);
			}
		}

		photoSlots.clear();
		ArrayList pp = (ArrayList) jsonMap.get("pp");
		if (pp != null) {
			for (Object obj : pp) {
				// createPhotoSlot lets the subclass pick the Cell type, and restoreState fills it.
				Cell cell = createPhotoSlot();
				cell.restoreState(context, (Map) obj, collageId);
				photoSlots.add(cell);
			}
		}
		
		photoFrameLocations.clear();
		Map pfrl = (Map) jsonMap.get("pfrl");
		if(pfrl != null) {
			ArrayList keys = new ArrayList(pfrl.keySet());
			for(Object key : keys) {
				PointF locationPoint = CollageUtils.pointFromMap((Map)pfrl.get((String)key));
				
				// The keys are file names; turning them into full paths makes them match the
				// entries in photos.
				String imagePath = FileStorage.getImagePath(context, (String)key, collageId);
				
				photoFrameLocations.put(imagePath, locationPoint);
			}			
		}
	}

	/**
	 * Paints in order: background, layout, then text items. When backgroundTiled is true this
	 * method paints no background itself.
	 */
	public void draw(Canvas c, double w, double h, boolean isFull) {
		
		// Clearing and then setting the same flag forces anti-aliasing on every paint used on this
		// canvas.
		PaintFlagsDrawFilter antiAliasFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG);
		c.setDrawFilter(antiAliasFilter);

		if(isFull) {
			System.gc();
		}

		//draw background			
		if(!backgroundTiled) {
			if(hasBackground) {
				if(backgroundBitmap == null) {
					// Decodes the image the first time only a path is known, as after loadFromMap.
					// If decoding fails the bitmap stays null and drawImageWithPaint draws
					// nothing.
					setBackgroundImage(backgroundPath);
				}
				Bitmap bitmap;
				if(isFull) {
					System.gc();
					bitmap = CollageUtils.decodeScaled(backgroundPath, 800);
				} else {
					bitmap = backgroundBitmap;
				}
				
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);
				
				// A null alignment selects the centre-crop fill path.
				drawImageWithPaint(c, bitmap, new BoundingBox(0, 0, w, h), null, 1, paint);
			} else {
				c.drawColor(backgroundColor);
			}			
		}		
		
		drawLayout(c, w, h, isFull);
		
		drawItems(c, w, h, isFull);
	}

	/**
	 * Draws the whole bitmap scaled so the region fitSize picks around the alignment point exactly
	 * covers the frame; the overflow is not clipped here. For a 400x300 image in a 200x200 frame
	 * at (0,0), newSize is 0.75 and sx is about 266.67, dx is 33.33, and the bounds are (-33.33,
	 * 0, 266.67, 200).
	 */
	public void drawImage(Canvas c, Bitmap bitmap, BoundingBox frame, PointF alignment, double alpha) {
		Size originalSize = new Size(bitmap.getWidth(), bitmap.getHeight());

		if(alignment == null) {			
			// The default is the normalised centre: x 0.5, y half the aspect ratio.
			alignment = new PointF(0.5f, (float)(0.5 * (originalSize.height / originalSize.width)));
		}
		Size newSize = fitSize(bitmap, alignment, new Size(frame.width, frame.height));

		double sx = frame.width / newSize.width;
		double sy = frame.height / newSize.height;
		double dx = sx * (alignment.x - newSize.width / 2);
		double dy = sy * (alignment.y - newSize.height / 2);

		BoundingBox newBounds = new BoundingBox(frame.left - dx, frame.top - dy, frame.width / newSize.width, (frame.width / newSize.width) * (originalSize.height / originalSize.width));
		Paint bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAlpha((int) (255 * alpha));
        bitmapPaint.setDither(true);
        
        c.drawBitmap(bitmap, 
        		new Rect(0, 0, (int) originalSize.width, (int) originalSize.height),
        		newBounds.toRectF(),
        		bitmapPaint
        	);
	}
	
	/**
	 * With an alignment, the normalised crop is turned into source pixels by multiplying both axes
	 * by the image width, because one normalised unit is one image width. That region is then
	 * stretched into the frame. A null bitmap draws nothing.
	 */
	public void drawImageWithPaint(Canvas c, Bitmap bitmap, BoundingBox frame, PointF alignment, double alpha, Paint paint) {
		if(bitmap != null) {
			Size originalSize = new Size(bitmap.getWidth(), bitmap.getHeight());
	
			//alignment point will project onto image.
			//Image will map the alignment point to max of frame.
			BoundingBox newBounds;
			if(alignment != null) {			
				Size newSize = fitSize(bitmap, alignment, new Size(frame.width, frame.height));
				
				newBounds = new BoundingBox(
					(alignment.x - newSize.width / 2) * originalSize.width,
					(alignment.y - newSize.height / 2) * originalSize.width,
					newSize.width * originalSize.width,
					newSize.height * originalSize.width
				);
			} else {
				//fill entire frame with image
				BoundingBox bounds = new BoundingBox(0, 0, originalSize.width, originalSize.height);
				double offsetX = 0;
				double offsetY = 0;
				
				// Centre-crops the source to the frame's aspect ratio. For an 800x600 image in a
				// 480x640 frame, 0.75 < 1.333, so offsetX is (800 − 480·600/640)/2 = 175 and the
				// source is 175..625 by 0..600.
				if((originalSize.height / originalSize.width) < (frame.height / frame.width)) {
					//width needs to be cropped										
					offsetX = (originalSize.width - (frame.width * (originalSize.height / frame.height))) / 2;
				} else {
					offsetY = (originalSize.height - (frame.height * (originalSize.width / frame.width))) / 2;
				}
				
				newBounds = new BoundingBox(bounds.left + offsetX, bounds.top + offsetY, bounds.width - (2 * offsetX), bounds.height - (2 * offsetY));
			}
			// Changes the alpha of the paint the caller passed in.
			paint.setAlpha((int) (255 * alpha));				
			c.drawBitmap(bitmap, 
	        		newBounds.toRect(),
	        		frame.toRectF(),
	        		paint
	        	);
		}
	}
	
	/**
	 * Copies background, shadow and size settings. textItems is assigned by reference, so both
	 * collages then hold the same list and text edits show in both. Photos, slots, spacing,
	 * showIds and style are not copied.
	 */
	public void copyFrom(Collage collage) {
		this.dirty = true;
		
		this.hasBackground = collage.hasBackground;
		this.backgroundTiled = collage.backgroundTiled;
		this.backgroundColor = collage.backgroundColor;
		this.backgroundPath = collage.backgroundPath;
		this.backgroundBitmap = collage.backgroundBitmap;
		
		this.shadowOffsetX = collage.shadowOffsetX;
		this.shadowOffsetY = collage.shadowOffsetY;
		this.shadowBlur = collage.shadowBlur;
		
		this.height = collage.height;
		this.width = collage.width;
		this.textItems = collage.textItems;		
	}	
	
	/**
	 * Changes the fields only when the file exists, is readable, is not a directory, and decodes
	 * with decodeScaled(path, 640); otherwise nothing changes.
	 */
	public void setBackgroundImage(String imagePath) {
		File imageFile = new File(imagePath);
		if (imageFile.exists() && imageFile.canRead() && !imageFile.isDirectory()) {
			Bitmap bitmap = CollageUtils.decodeScaled(imagePath, 640);
			if (bitmap != null) {
				this.backgroundPath = imagePath;
				this.backgroundBitmap = bitmap;
				this.hasBackground = true;
			}
		}
	}
	
	public void setSelectedShadow(boolean value) {
		TextItem textItem = getSelectedItem();
		if(textItem != null) {
			textItem.shadowsEnabled = value;
		}
	}
	
	/**
	 * 0 swaps so that width >= height, and 1 swaps so that height >= width. Any other value only
	 * clears the selection.
	 */
	public void setOrientation(int orientation) {
		clearSelection();
		if (orientation == 0 && this.height > this.width) {
			int temp = this.height;
			this.height = this.width;
			this.width = temp;
		} else if (orientation == 1 && this.height < this.width) {
			int temp = this.height;
			this.height = this.width;
			this.width = temp;
		}
	}
	
	public void onPressed(PointF point, double w, double h) {
		if (primaryMode || secondaryMode) {
			if (primaryMode && !secondaryMode) {
				//press text items and photos
				beginPress(point, w, h);
			} else if (secondaryMode && !primaryMode) {
				//press background
				pressBackground(point, w, h);
			}
		} else {
			//press both background and items/photos
			beginPress(point, w, h);
			
			// After beginPress, -1 means no text item was hit, so the press goes on to the
			// background.
			if(selectedIndex == -1) {
				pressBackground(point, w, h);
			}
		}
	}

	public void setSelectedText(String text) {
		TextItem textItem = getSelectedItem();
		if(textItem != null) {
			textItem.text = text;
		}
	}
	
	public void setSelectedTextColor(int color) {
		TextItem textItem = getSelectedItem();
		if(textItem != null) {
			textItem.color = color;
		}
	}
	
	//don't want to draw handles, for ex, when rendering
	public void drawItems(Canvas c, double w, double h, boolean isFull) {
		try {
			if (textItems.size() > 0) {
				for (int index = 0; index < textItems.size(); index++) {
					TextItem textItem = textItems.get(index);
					Paint paint = textItem.createPaint(w);
					c.save();
	
					if (textItem.shadowsEnabled && !shadowsDisabled) {
						paint.setShadowLayer((float) (30 * (w / 2400.f) * textItem.shadowBlur), (paint.getTextSize() / 18) * (float) textItem.shadowX, (paint.getTextSize() / 18) * (float) textItem.shadowY, Color.BLACK);
					}
	
					c.translate((float) w * textItem.center.x, (float) h * textItem.center.y);
					c.rotate((float) (textItem.rotation * (180 / Math.PI)));
					Rect bounds = new Rect();
	
					//get bounds of the whole text
					paint.getTextBounds(textItem.text, 0, textItem.text.length(), bounds);

					// A box the size of the text, centred on the item origin.
					BoundingBox bb = new BoundingBox(-Math.abs(bounds.width()) / 2.0, -Math.abs(bounds.height()) / 2.0, Math.abs(bounds.width()), Math.abs(bounds.height()));
					
					// For LEFT, x is the box's left edge; for CENTER, 0; for RIGHT, its right
					// edge. A y of half the text height drops the baseline below the origin.
					if (textItem.align == Align.LEFT) {
						c.drawText(textItem.text, (float) bb.left, -(float) bb.top, paint);
					} else if (textItem.align == Align.CENTER) {
						c.drawText(textItem.text, 0, -(float) bb.top, paint);
					} else if (textItem.align == Align.RIGHT) {
						c.drawText(textItem.text, -(float) bb.left, -(float) bb.top, paint);
					}
	
					Paint borderPaint = new Paint();
					borderPaint.setColor(Color.BLUE);
					borderPaint.setStyle(Paint.Style.STROKE);
					borderPaint.setStrokeWidth(2);
	
					Paint boxPaint = new Paint();
					boxPaint.setColor(Color.WHITE);
					boxPaint.setStyle(Paint.Style.STROKE);
					boxPaint.setStrokeWidth(2);
	
					// The selection frame appears only on screen: blue 6px outside the text, with
					// a white frame 2px inside it.
					if (!isFull && selectedIndex == index) {
						BoundingBox bb2 = new BoundingBox(bb.left - 6, bb.top - 6, bb.width + 12, bb.height + 12);
	
						c.drawRect(bb2.toRectF(), borderPaint);
						
						BoundingBox bb3 = new BoundingBox(bb2.left + 2, bb2.top + 2, bb2.width - 4, bb2.height - 4);
						c.drawRect(bb3.toRectF(), boxPaint);
					}
	
					c.restore();
				}
	
				if (selectedIndex >= 0 && !isFull) {
					// The rotate icon is hidden while an item is being moved. During a rotation it
					// follows the finger by the total offset from dragStart, and a plus icon marks
					// the pivot at the item centre.
					if (!dragging || rotating) {
						PointF dragPoint = new PointF(rotateIconPosition.x, rotateIconPosition.y);
						if (dragging && rotating) {
							dragPoint.x += dragCurrent.x - dragStart.x;
							dragPoint.y += dragCurrent.y - dragStart.y;
						}
						c.drawBitmap(rotateIcon, dragPoint.x, dragPoint.y, null);
					}
	
					if (rotating) {
						TextItem textItem = textItems.get(selectedIndex);
						c.save();
						c.translate((float) w * textItem.center.x, (float) h * textItem.center.y);
						c.rotate((float) (textItem.rotation * (180 / Math.PI)));
	
						BoundingBox plusBox = new BoundingBox(-plusIcon.getWidth() / 2.0, -plusIcon.getHeight() / 2.0, plusIcon.getWidth(), plusIcon.getHeight());
						c.drawBitmap(plusIcon, null, plusBox.toRectF(), null);
						c.restore();
					}
				}
			}
		} catch(Exception e) {
		}
	}
	
	//pass-by of coordinates for handling multitouch
	public void onDragged(PointF evPoint, double w, double h) {
		if (primaryMode || secondaryMode) {
			if (primaryMode && !secondaryMode) {
				//drag text items and photos
				dragSelected(evPoint, w, h);
			} else if (secondaryMode && !primaryMode) {
				//drag background
				dragBackground(evPoint, w, h);
			}
		} else {
			//drag both background and items/photos
			if(selectedIndex == -1 && hoverIndex != -1) {
				//background was the one selected
				//only drag selected otherwise, if mouse hovers over background
				dragBackground(evPoint, w, h);				
				if(hoverIndex == -1) {
					dragSelected(evPoint, w, h);
				}
			} else {
				//priority to dragged selected
				dragSelected(evPoint, w, h);				
				if(selectedIndex == -1) {
					dragBackground(evPoint, w, h);
				}
			}
		}
	}

	/**
	 * Resets both indices to -1.
	 */
	public void clearSelection() {
		hoverIndex = -1;
		selectedIndex = -1;
	}
	
	/**
	 * Uses the same routing as onDragged, ending the text drag or releasing the background.
	 */
	public void onReleased(PointF point, double w, double h) {
		if (primaryMode || secondaryMode) {
			if (primaryMode && !secondaryMode) {
				//release text items and photos
				endDrag(point, w, h);
			} else if (secondaryMode && !primaryMode) {
				//release background
				releaseBackground(point, w, h);
			}
		} else {
			//if background selected, that's the only one we care about
			//otherwise, drag priority to selected
			if(selectedIndex == -1 && hoverIndex != -1) {
				//test background first
				releaseBackground(point, w, h);
				if(hoverIndex == -1) {
					endDrag(point, w, h);
				}
			} else {
				//otherwise first test priority of selected
				endDrag(point, w, h);								
				if(selectedIndex == -1) {
					releaseBackground(point, w, h);
				}
			}
		}
	}
	
	public void clearHover() {
		hoverIndex = -1;
	}
	
	public void deselect() {
		selectedIndex = -1;
	}
	
	/**
	 * Takes a random index from a shrinking copy at each step, giving a random ordering of every
	 * path while leaving photos unchanged.
	 */
	public ArrayList<String> copyShuffled() {
		ArrayList<String> copy = new ArrayList<String>(photos);
		ArrayList<String> shuffled = new ArrayList<String>();
		
		int i = 0;
		Random random = new Random();
		
		while (i < photos.size()) {
			int rand = random.nextInt(copy.size());
			shuffled.add(copy.get(rand));
			copy.remove(rand);
            i++;
        }
		return shuffled;
	}
	
	/**
	 * LinkedHashMap keeps the keys in the order toMap inserts them.
	 */
	public String toJson() {
		Map root = toMap(new LinkedHashMap());
		ObjectMapper mapper = new ObjectMapper();
        String result = null;
        try {
			result = mapper.writeValueAsString(root);
		} catch (Exception e) {
		}
        Log.i("Collage", result);
		return result;
	}
	
	/**
	 * Resets all three drag points to the press point. A press strictly inside the rotate icon of
	 * a selected item starts a rotation and records startRotation. Any other press deselects and
	 * hit-tests the text; a hit clears hover, selects the item and moves the icon next to it.
	 */
	public void beginPress(PointF point, double w, double h) {
		try {
			dragStart = new PointF(point.x, point.y);
			dragPrevious = new PointF(point.x, point.y);
			dragCurrent = new PointF(point.x, point.y);
			dragging = false;
			rotating = false;
			
			if (selectedIndex >= 0 && dragStart.x > rotateIconPosition.x && dragStart.y > rotateIconPosition.y && dragStart.x < (rotateIconPosition.x + rotateIcon.getWidth()) && dragStart.y < (rotateIconPosition.y + rotateIcon.getHeight())) {
				rotating = true;
	            startRotation = textItems.get(selectedIndex).rotation;
			}
			
			if(!rotating) {
				deselect();
				int itemAt = findItemAt(point, w, h);
				if (itemAt >= 0) {
					clearHover();
					selectedIndex = itemAt;
					updateRotateIconPosition(w, h);
				}
			}
		} catch(Exception e) {
		}

	}

	/**
	 * Rotating scales fontSize by the ratio of successive distances from the centre, so over a
	 * whole drag the scale equals the final distance over the starting one. Rotation is
	 * startRotation plus the angle swept from dragStart, passed through CollageUtils.roundAngle.
	 * Centre (100,100), start (200,100) and current (100,200) add π/2, which is clockwise on
	 * screen.
	 */
	public void dragSelected(PointF point, double w, double h) {
		
		dragging = true;
		dragPrevious = dragCurrent;
		dragCurrent = point;
		
		if(selectedIndex >= 0) {
			TextItem textItem = getSelectedItem();
			
			if(rotating) {
				PointF center = new PointF((float)(textItem.center.x * w), (float)(textItem.center.y * h));

				double oldDistance = CollageUtils.distance(center, dragPrevious);
				double newDistance = CollageUtils.distance(center, dragCurrent);

				double factor = newDistance / oldDistance;
				textItem.fontSize *= factor;

				double angleA = angleBetween(center, dragStart);
				double angleB = angleBetween(center, dragCurrent);

				textItem.rotation = CollageUtils.roundAngle(startRotation - (angleA - angleB));
			} else {
				// The pixel delta is divided by the canvas size because center is stored as a
				// fraction of it.
				double dX = (dragCurrent.x - dragPrevious.x) / w;
				double dY = (dragCurrent.y - dragPrevious.y) / h;
				
				textItem.center = new PointF((float)(dX + textItem.center.x), (float)(dY + textItem.center.y));
			}
		}
	}
	
	/**
	 * The UTF-8 bytes of toJson.
	 */
	public byte[] toBytes() {
		String json = toJson();
		byte[] bytes = null;
		try {
			bytes = json.getBytes("UTF-8");
		} catch (Exception e) {
		}
		return bytes;
	}

	/**
	 * Places the icon again from the item's final position; rotating is cleared so drawItems stops
	 * drawing the plus icon.
	 */
	public void endDrag(PointF point, double w, double h) {
		dragging = false;
		dragPrevious = dragCurrent;
		dragCurrent = point;
		if(selectedIndex >= 0) {
			updateRotateIconPosition(w, h);
		}
		rotating = false;
	}

	/**
	 * Removes the selected text item, then asks the subclass to lay out again.
	 */
	public void deleteSelected() {
		removeSelected();
		relayout();
	}

	/**
	 * Passes 1 for a wider collage, which swaps it to taller, and 0 for a taller one, which swaps
	 * it to wider; a square is left unchanged.
	 */
	public void autoOrient() {
		setOrientation(width >= height? 1 : 0);
	}
	
	/**
	 * Copies the last text item when one exists. The new item is selected unless secondaryMode is
	 * set, and the icon goes back to (100,100).
	 */
	public void addText() {
		clearSelection();
		
		TextItem textItem = null;
		if(textItems.size() > 0) {
			textItem = textItems.get(textItems.size() - 1).copy();
		} else {
			textItem = new TextItem();
		}
		
		textItems.add(textItem);
		if(!secondaryMode) {
			selectedIndex = textItems.size() - 1;
		}
		rotateIconPosition = new PointF(100, 100);
	}

	/**
	 * The index is saved before deselect resets it.
	 */
	public void removeSelected() {
		if(selectedIndex >= 0) {
			int copy = selectedIndex;
			deselect();
			textItems.remove(copy);
		}
	}
	
	/**
	 * A hovered item counts as a selection.
	 */
	public boolean hasSelection() {
		return (hoverIndex >= 0 || selectedIndex >= 0);
	}
	
	public boolean hasHover() {
		return (hoverIndex >= 0);
	}
	
	/**
	 * Returns null only when selectedIndex is -1.
	 */
	public TextItem getSelectedItem() {
		return selectedIndex == -1? null : textItems.get(selectedIndex);
	}
	
	/**
	 * Layout: 8 magic bytes, version 1, compression byte 4, a 32-byte length field, 128 bytes left
	 * zero, header MD5, JSON MD5, then the JSON at offset 202. For 2000 bytes of JSON, the field
	 * is "202,2000," followed by 23 '0' characters, and the array holds 2202 bytes.
	 */
	public byte[] toFileBytes() {
		byte[] magic = CollageUtils.hexToBytes("8610AA2431A6BE5C");

		byte[] jsonData = toBytes();
		byte[] jsonDataMD5 = DigestUtils.md5(jsonData);

		byte[] data = new byte[202 + jsonData.length];

		String lengthBytesStr = "202," + jsonData.length + ",";
		String oneString = "00000000000000000000000000000000";
		String subString = oneString.substring(0, 32 - lengthBytesStr.length());

		lengthBytesStr += subString; //padding with 0s because we need to pad 32 characters in total

		byte[] lengthBytes = null;
		try {
			lengthBytes = lengthBytesStr.getBytes("UTF-8");
		} catch (Exception e) {
		}

		int index = 0;
		System.arraycopy(magic, 0, data, index, magic.length);
		index += magic.length;
		data[index] = 1;
		index += 1;
		data[index] = 4;
		index += 1;

		System.arraycopy(lengthBytes, 0, data, index, lengthBytes.length);
		index += lengthBytes.length;
		// Skips the zeroed bytes 42 to 169, which are still covered by the header MD5.
		index += 128;

		byte[] headerBytes = new byte[202 - 32];
		System.arraycopy(data, 0, headerBytes, 0, 202 - 32);
		byte[] headerMD5 = DigestUtils.md5(headerBytes);

		// The offsets 170, 186 and 202 match those fromBytes reads.
		System.arraycopy(headerMD5, 0, data, index, headerMD5.length);
		index += headerMD5.length;
		System.arraycopy(jsonDataMD5, 0, data, index, jsonDataMD5.length);
		index += jsonDataMD5.length;
		System.arraycopy(jsonData, 0, data, index, jsonData.length);
		index += jsonData.length;
		
		return data;
	}
	
	/**
	 * Makes the long side 480 and scales the other side. At 560x840, height is not below width, so
	 * width becomes 560/840·480 = 320 and height 480.
	 */
	public Bitmap renderSmall() {
		int width = 480;
		int height;
		
		if(this.height < this.width) {
			height = (int)((this.height * 1.0 / this.width)*width);
		} else {
			width = (int)((this.width * 1.0 / this.height)*width);
			height = 480;
		}
		
		return renderBitmap(width, height);
	}
	
	/**
	 * Uses the native size when both sides are at most 960; otherwise the long side becomes 960.
	 * At 1200x800, height is 800/1200·960 = 640 and width stays 960.
	 */
	public Bitmap renderLarge() {
		int width = 960;
		int height;
		
		if(this.height <= 960 && this.width <= 960) {
			width = this.width;
			height = this.height;
		} else {			
			if(this.height < this.width) {
				height = (int)((this.height * 1.0 / this.width)*width);
			} else {
				width = (int)((this.width * 1.0 / this.height)*width);
				height = 960;
			}
		}
		
		
		return renderBitmap(width, height);
	}
	
	/**
	 * Renders at the stored width and height.
	 */
	public Bitmap renderFull() {
		return renderBitmap(this.width, this.height);
	}
}
