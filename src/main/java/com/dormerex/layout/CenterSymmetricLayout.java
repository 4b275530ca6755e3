package com.dormerex.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A seven-cell frame of three rows around one center cell; later photos come from splitting the
 * largest non-center cell.
 */
public class CenterSymmetricLayout extends MosaicLayout {
	boolean symmetric;

	public CenterSymmetricLayout(Context cxt) {
		super(cxt);
		style = "centerframe";
		spacing = 0.04;
		symmetric = true;
	}

	/**
	 * Index of the largest cell that is not the center cell, or -1 if there is none.
	 */
	@Override
	int largestIndex() {
		// The center cell is skipped, so it is never picked for splitting and keeps its square.
		int maxi = -1;
		if (photoSlots.size()>0) {
			double maxArea = -1.0;
			for (int i=0; i<photoSlots.size(); i++) {
				CenterPositionedCell cell = (CenterPositionedCell)photoSlots.get(i);
				if (!cell.centerPositioned) {
					double area = cell.area(width, height);
					if (area>maxArea) {
						maxArea = area;
						maxi = i;
					}
				}
			}
			if (maxi!=-1 && isEvenSplit()) {
				// collect all cells of (nearly) the largest size
				ArrayList<Integer> candidates = new ArrayList<Integer>();
				for (int i=0; i<photoSlots.size(); i++) {
					CenterPositionedCell cell = (CenterPositionedCell)photoSlots.get(i);
					if (!cell.centerPositioned) {
						double area = cell.area(width, height);
						// Plus or minus 0.1% lets cells that differ only by floating-point
						// rounding count as equally large.
						if (area>0.999*maxArea && area<1.001*maxArea) {
							candidates.add(i);
						}
					}
				}
				// prefer a candidate whose mirror image is not yet covered by a single cell
				for (int j=0; j<candidates.size(); j++) {
					maxi = candidates.get(j);
					BoundingBox box = ((CenterPositionedCell)photoSlots.get(maxi)).rect;
					// Mirrored across x = 0.5. For example, x = 0.1 and width = 0.3 give x' = 1 -
					// 0.3 - 0.1 = 0.6.
					BoundingBox mirrored = new BoundingBox(1.0-box.width-box.left, box.top, box.width, box.height);
					// Both corners move 0.0001 inward so a cell that only touches the mirrored box
					// along an edge does not count as covering it.
					PointF topLeft = new PointF((float)(mirrored.left+0.0001), (float)(mirrored.top+0.0001));
					PointF bottomRight = new PointF((float)(mirrored.left+mirrored.width-0.0001), (float)(mirrored.top+mirrored.height-0.0001));
					boolean free = true;
					for (int n=0; n<photoSlots.size(); n++) {
						CenterPositionedCell other = (CenterPositionedCell)photoSlots.get(n);
						if (other.rect.contains(topLeft) && other.rect.contains(bottomRight)) {
							free = false;
						}
					}
					if (free) {
						return maxi;
					}
				}
				// Every tied candidate already has a matching mirror, so the first one found is
				// used.
				return candidates.get(0);
			}
		}
		return maxi;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map toMap(Map data) {
		super.toMap(data);
		data.put("cisym", symmetric);
		return data;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void loadFromMap(Context cxt, Map data, String collageId) {
		super.loadFromMap(cxt, data, collageId);
		if (data.containsKey("cisym")) {
			// A map without this key keeps the constructor default of true.
			symmetric = (Boolean)data.get("cisym");
		}
	}

	/**
	 * Assign cell sizes and content based on latest model
	 */
	public void assignCells(ArrayList<String> localPhotos, Map<String, Bitmap> map) {
		int start = 0;
		// count how many cells show each photo
		Map<String, Integer> photoDuplicates = new HashMap<String, Integer>();
		for (Cell entry : photoSlots) {
			if (photoDuplicates.containsKey(entry.photo)) {
				photoDuplicates.put(entry.photo, photoDuplicates.get(entry.photo)+1);
			} else {
				photoDuplicates.put(entry.photo, 1);
			}
		}
		// The fresh seven-cell grid is built only when no cells exist yet; otherwise the current
		// layout is kept.
		if (photoSlots.size()<=0) { 
			// initialize
			// we start with 7 photos and insert in this order
			// 0 1
			// 2 3 4
			// 5 6
			Random rand = new Random();
			// center falls between 0.40 and 0.49. With center = 0.44, s = 0.28 and s2 = 0.72, so
			// the rows at y = 0, 0.28 and 0.72 (heights 0.28, 0.44, 0.28) exactly fill 0..1.
			double center = 0.4 + rand.nextInt(10)/100.0;

			double s = (1.0 - center)/2;
			double s2 = (1.0 + center)/2;
			double rat1 = 0.5; 
			// if symmetric we are done. otherwise randomize centerposition
			if (!isEvenSplit()) {
				// When the split is not even, the top-row divider lands between 0.40 and 0.59.
				rat1 = 0.4 + rand.nextInt(20)/100.0;
			}

			// The modulo reuses photos when there are fewer than seven, so cells may repeat. An
			// empty list would make % throw ArithmeticException, so callers must pass at least one
			// photo.
			String p = localPhotos.get(0%localPhotos.size());
			BoundingBox p1b = new BoundingBox(0, s2, rat1, s);
			CenterPositionedCell p1 = new CenterPositionedCell(p, p1b, false);
			photoSlots.add(p1);

			p = localPhotos.get(1%localPhotos.size());
			BoundingBox p2b = new BoundingBox(rat1, s2, 1.0-rat1, s);
			CenterPositionedCell p2 = new CenterPositionedCell(p, p2b, false);
			photoSlots.add(p2);

			p = localPhotos.get(2%localPhotos.size());
			BoundingBox p3b = new BoundingBox(0, s, s, center);
			CenterPositionedCell p3 = new CenterPositionedCell(p, p3b, false);
			photoSlots.add(p3);

			p = localPhotos.get(3%localPhotos.size());
			BoundingBox p4b = new BoundingBox(s, s, center, center);
			CenterPositionedCell p4 = new CenterPositionedCell(p, p4b, true);
			photoSlots.add(p4);

			p = localPhotos.get(4%localPhotos.size());
			BoundingBox p5b = new BoundingBox(s2, s, s, center);
			CenterPositionedCell p5 = new CenterPositionedCell(p, p5b, false);
			photoSlots.add(p5);

			// bottom row. symmetric if ratio=0.5
			rat1 = 0.5;
			if (!isEvenSplit()) {
				rat1 = 0.4 + rand.nextInt(20)/100.0;
			}
			p = localPhotos.get(5%localPhotos.size());
			BoundingBox p6b = new BoundingBox(0, 0, rat1, s);
			CenterPositionedCell p6 = new CenterPositionedCell(p, p6b, false);
			photoSlots.add(p6);

			p = localPhotos.get(6%localPhotos.size());
			BoundingBox p7b = new BoundingBox(rat1, 0, 1.0-rat1, s);
			CenterPositionedCell p7 = new CenterPositionedCell(p, p7b, false);
			photoSlots.add(p7);

			// The first seven photos are already placed, so the split loop adds cells only for
			// photos beyond the seventh.
			start = 7;
		} else if (photoDuplicates.keySet().size()<7) {
			// adjust the photo content while keeping the layout!
			// replace duplicates that dont belong
			int diff = photoSlots.size()-photoDuplicates.keySet().size();
			// Replace at most one duplicate per extra cell, and never read past the supplied
			// photos.
			int minLen = diff<localPhotos.size()?diff:localPhotos.size();
			for (int i=0; i<minLen; i++) {
				start++;
				// find a duplicate value to replace
				for (int j=0; j<photoSlots.size(); j++) {
					if (photoDuplicates.containsKey(photoSlots.get(j).photo) && photoDuplicates.get(photoSlots.get(j).photo)>1) {
						photoDuplicates.put(photoSlots.get(j).photo, photoDuplicates.get(photoSlots.get(j).photo)-1);
						photoSlots.get(j).photo = localPhotos.get(i);
						break;
					}
				}
			}
		}

		// loop over, pick biggest box each time and split it
		for (int i=start; i<localPhotos.size(); i++) {
			String p = localPhotos.get(i%localPhotos.size());
			int maxi = largestIndex();
			BoundingBox pi; 
			if (maxi<0) {
				pi = new BoundingBox(0, 0, 1.0, 1.0);
			} else {
				pi = splitCell(maxi);
			}
			CenterPositionedCell pb = new CenterPositionedCell(p, pi, false);
			photoSlots.add(pb);
		}
	}

	@Override
	public void restorePhotos(Set<String> newPhotos, Map<String, Bitmap> map) {
		clearSelection();
		// This early return also keeps assignCells away from an empty list.
		if (newPhotos==null || newPhotos.size()<=0) {
			return;
		}
		boolean calcPos = false;
		if (photoSlots.size()<=0) {
			calcPos = true;
		}
		// newPhotos defines order
		ArrayList<String> localPhotos = new ArrayList<String>();
		for (String photo : newPhotos) {
			localPhotos.add(photo);
		}
		// find latest assignments for each image
		assignCells(localPhotos, map);

		for (String photo : newPhotos) {
			// load photos
			photos.add(photo);
			bitmapCache.put(photo, map.get(photo));
			// Every photo must have a bitmap in map, or this dereference fails. For example, 600
			// high by 800 wide gives ratio 0.75 and a midpoint of (0.5, 0.375).
			double ratio = 1.0*map.get(photo).getHeight()/map.get(photo).getWidth();
			PointF positionMid = new PointF(0.5f, (float)(0.5*ratio));
			photoFrameLocations.put(photo, positionMid);
		}

		// sort cells
		if (calcPos) {
			// Sorting happens only after a fresh build, so an existing cell order is kept.
			sortCells();
		}
	}

	@Override
	public boolean isEvenSplit() {
		return symmetric;
	}

	@Override
	public Cell createPhotoSlot() {
		return new CenterPositionedCell();
	}

	@Override
	public void shuffle() {
		clearSelection();
		if (photoSlots.size()<=0) {
			return;
		}
		// reinitialize grid
		photoSlots.clear();
		ArrayList<String> shuffled = copyShuffled();
		assignCells(shuffled, bitmapCache);
		sortCells();
	}
}
