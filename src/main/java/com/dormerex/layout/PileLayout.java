/*
 * Lays photos out as a loose pile of framed prints, each a PileItem whose centre is a fraction of
 * canvas width and height, whose rotation is in radians and whose scale is a fraction of canvas
 * width; drawLayout and hitTest scale these by scaleWidth and scaleHeight and build the same
 * frame. Order in photoSlots is stacking order: later items draw on top and hitTest searches from
 * the end. A touch runs pressBackground, then dragBackground calls, then releaseBackground, which
 * share hoverIndex, rotatingItem, inert and the drag points; the press picks an item or the rotate
 * handle, and the drags move it or rotate and scale it.
 */
package com.dormerex.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.dormerex.util.CollageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PileLayout extends Collage {

	/**
	 * Fill colour of every frame, saved under "pibc".
	 */
	int pileColor;
	/**
	 * Frame style 0 to 3; setMode derives extraHeight, scalloped and borderRatio from it, so only
	 * the mode is saved.
	 */
	int mode;
	boolean extraHeight;
	boolean scalloped;
	/**
	 * Set when the press began on the rotate handle; dragging then rotates and scales the item
	 * instead of moving it.
	 */
	boolean rotatingItem;
	/**
	 * Frame width as a fraction of the photo diagonal, applied in borderFor.
	 */
	double borderRatio;
	
	public PileLayout(Context ctx) {
		super(ctx);
		this.style = "pile";
		this.borderRatio = 0.03;
		this.pileColor = Color.WHITE;
		this.mode = 0;
		this.extraHeight = false;
		this.scalloped = false;
		this.rotatingItem = false;
	}
	
	/**
	 * nextInt(70) gives 0 to 69, so the result lies in [0.15, 0.84] and a new centre never sits
	 * right on a canvas edge.
	 */
	public double randomPosition() {
		Random r = new Random();
		int s = r.nextInt(70);
		return (s / 100.0) + 0.15;
	}
	
	// Builds a scalloped outline around the given box.
	public Path buildPath(BoundingBox bb) {
		// With a 300 by 400 box the diagonal is 500, so r is about 20.8, each bump is 0.8 r wide
		// and 0.4 r deep, S is 0.2 r and T is 0.1 r.
		double diag = Math.sqrt(bb.width * bb.width + bb.height * bb.height);
		double r = diag / 24;
		float rounding = (float) (0.8 * r * 0.5);
		double S = 0.2 * r;
		double T = 0.3 * r - S;
		Path p = new Path();
		p.moveTo((float) bb.left, (float) bb.top);
		p.lineTo((float) (bb.left + T), (float) bb.top);
		double u_pos = T;
		
		// Each step lines to S past u_pos and then adds a bump 2 * rounding = 0.8 r wide, so it
		// ends exactly at u_pos + r and the next step leaves a flat gap of S; the loop stops
		// before a bump would pass the corner, giving 14 bumps on the 300-wide top edge.
		while (u_pos + r <= bb.width) {
			p.lineTo((float) (bb.left + u_pos + S), (float) bb.top);
			// The control points sit below the edge, so the bump curves into the box; the other
			// three sides mirror this so all scallops point inward as the path runs clockwise.
			p.rCubicTo(0, rounding, 2 * rounding, rounding, 2 * rounding, 0);
			u_pos += r;
		}
		
		p.lineTo((float) (bb.left + bb.width), (float) bb.top);
		p.lineTo((float) (bb.left + bb.width), (float) (bb.top + T));
		u_pos = T;
		
		while (u_pos + r <= bb.height) {
			p.lineTo((float) (bb.left + bb.width), (float) (bb.top + u_pos + S));
			p.rCubicTo(-rounding, 0, -rounding, 2 * rounding, 0, 2 * rounding);
			u_pos += r;
		}
		
		p.lineTo((float) (bb.left + bb.width), (float) (bb.top + bb.height));
		p.lineTo((float) (bb.left + bb.width - T), (float) (bb.top + bb.height));
		u_pos = T;
		
		while (u_pos + r <= bb.width) {
			p.lineTo((float) (bb.left + bb.width - u_pos - S), (float) (bb.top + bb.height));
			p.rCubicTo(0, -rounding, -2 * rounding, -rounding, -2 * rounding, 0);
			u_pos += r;
		}
		
		p.lineTo((float) bb.left, (float) (bb.top + bb.height));
		p.lineTo((float) bb.left, (float) (bb.top + bb.height - T));
		u_pos = T;
		
		while (u_pos + r <= bb.height) {
			p.lineTo((float) bb.left, (float) (bb.top + bb.height - u_pos - S));
			p.rCubicTo(rounding, 0, rounding, -2 * rounding, 0, -2 * rounding);
			u_pos += r;
		}
		
		p.close();
		
		return p;
		
	}
	
	/**
	 * Rotation is a random sign times 0 to 0.19 radians; scale starts at 1.1 or 0.9 and is divided
	 * by gridSize + 1 below a grid of 5, else by gridSize, so 4 photos give gridSize 3 and 1.1 / 4
	 * * 1.2 = 0.33 of the canvas width.
	 */
	public PileItem createItem(String id, Bitmap image, int gridSize) {
		Random r = new Random();
		int sgn = 1;
		if (r.nextInt(10) < 5) {
			sgn = 1;
		} else {
			sgn = -1;
		}
		double baseAngle = ((double) r.nextInt(20)) / 100.0;
		double rotation = sgn * baseAngle;
		
		if (r.nextInt(10) < 5) {
			sgn = 1;
		} else {
			sgn = -1;
		}
		double baseScale = 1.0;
		if (gridSize < 5)
			baseScale = (baseScale + (double) sgn * 0.1)  / (double) (gridSize + 1);
		else
			baseScale = (baseScale + (double) sgn * 0.1)  / (double) gridSize;
		
		// A portrait photo on a landscape canvas shrinks by its width over height, and a landscape
		// photo on a canvas that is not landscape grows by the same ratio.
		if (height < width) {
			if (image.getHeight() > image.getWidth()) {
				baseScale *= ((double) image.getWidth() / (double) image.getHeight());
			}
		} else {
			if (image.getHeight() < image.getWidth()) {
				baseScale *= ((double) image.getWidth() / (double) image.getHeight());
			}
		}
		baseScale *= 1.2;
		double x = this.randomPosition();
		double y = this.randomPosition();

		return new PileItem(id, x, y, rotation, baseScale);
	}

	@Override
	public Map toMap(Map doc) {
		super.toMap(doc);
		// Only the mode is stored, because loadFromMap rebuilds the derived flags from it.
		doc.put("pibc", this.pileColor);
		doc.put("bs", this.mode);
		return doc;
	}
	
	@Override
	public void loadFromMap(Context ctx, Map doc, String collageId) {
		super.loadFromMap(ctx, doc, collageId); 
		if (doc.containsKey("pibc"))
			this.pileColor = (Integer) doc.get("pibc");
		if (doc.containsKey("bs"))
			this.mode = (Integer) doc.get("bs");
		// Called even when "bs" is absent, so the flags always match the mode in force.
		this.setMode(this.mode);
	}
	
	@Override
	public void removeMissingPhotos(Set<Integer> removedIndices) {
		this.clearSelection();
			
		// Selection is cleared first because the removal shifts slot indices.
		if (removedIndices == null || removedIndices.size() == 0 || this.photos == null || this.photos.size() == 0)
    		return;
    	
		ArrayList<Integer> idxs = new ArrayList<Integer>(removedIndices);
    	Collections.sort(idxs);
    	
    	// After sorting, the last index is the largest, so any index past the end cancels the
    	// whole removal.
    	if (idxs.get(0) >= this.photos.size() || idxs.get(idxs.size() - 1) >= this.photos.size())
    		return;
		
    	ArrayList<String> toRemove = new ArrayList<String>();
    	for (int idx : idxs)
    		toRemove.add(this.photos.get(idx));
    	
    	ArrayList<Cell> removeSlots = new ArrayList<Cell>();
    	// Matching is by photo id, so every slot showing a removed photo goes, not just one per
    	// index.
    	for (Cell slot : this.photoSlots) {
    		if (toRemove.contains(slot.photo))
    			removeSlots.add(slot);
		}
    	this.photoSlots.removeAll(removeSlots);
    	this.photos.removeAll(toRemove);
    	
    	for (String remove : toRemove)
			this.bitmapCache.remove(remove);		
	}
	
	@Override
	public void restorePhotos(Set<String> newPhotos, Map<String, Bitmap> images) {
		this.clearSelection();
		
		if (newPhotos == null || newPhotos.size() == 0) 
			return;
		
		// Only an empty pile is scattered afresh; otherwise existing items keep their places and
		// each new photo gets one random item.
		boolean needsLayout = this.photoSlots.isEmpty();
		// Sized for the count after adding, so new items match the grown pile.
		int gridSize = this.gridSize(this.photos.size() + newPhotos.size());
		for (String pid : newPhotos) {
			// images must hold a bitmap for each new id, since createItem reads its width and
			// height.
			PileItem pi = this.createItem(pid, images.get(pid), gridSize);
			this.photoSlots.add(pi);
		}
		
		// Photos and cache are filled before layoutItems, which takes ids from photos and bitmaps
		// from the cache.
		for (String pid : newPhotos) {
			this.photos.add(pid);
			this.bitmapCache.put(pid, images.get(pid));
		}
		if (needsLayout)
			this.layoutItems();
	}
	
	/**
	 * For a 300 by 400 photo at ratio 0.03 the border is 15; for 1000 by 20 it would be 30 but is
	 * capped at 0.45 * 20 = 9.
	 */
	public double borderFor(double w, double h) {
		double border = this.borderRatio * Math.sqrt(w * w + h * h);
		double minSide = w < h ? w : h;
		if (border > minSide * 0.45)
			border = minSide * 0.45;
		
		return border;
	}
	
	// Scatters the items over randomly picked cells of a grid.
	public void layoutItems(){
		this.clearSelection();
		if (this.photos.size() > 0) {
			ArrayList<String> pics = this.copyShuffled();
			
			// The count is the number of existing slots, not photos, and is read before the slots
			// are cleared.
			int count = this.photoSlots.size();
			int gridSize = this.gridSize(count);
			
			this.photoSlots.clear();	
			
			// Grid rows and columns are split from 2 * gridSize in proportion to the canvas sides:
			// 5 slots on 1200 by 800 give gridSize 3, cols int(6 * 0.6) = 3 and rows 3.
			int cols = (int) ((double) gridSize * 2 * (1.0 * this.width / (this.width + this.height)));
			int rows = 2 * gridSize - cols;
	
			// Both dimensions grow until every slot has a cell, then shrink while a smaller grid
			// still fits; in the 3 by 3 example, 2 by 2 holds only 4, so it stays.
			while (rows * cols < count) {
				rows += 1;
				cols += 1;
			}
			
			while (rows * cols > count && (rows - 1) * (cols - 1) >= count) {
				rows -= 1;
				cols -= 1;
			}
					
			ArrayList<Integer> cellIndices = new ArrayList<Integer>();
			for (int ix = 0; ix < rows * cols; ix ++)
				cellIndices.add(rows * cols - ix - 1);
			
			Random r = new Random();
			
			for (int i = 0; i < count; i++) {
				// Photos are reused in turn if there are more slots than photos.
				PileItem pi = this.createItem(pics.get(i % pics.size()), this.bitmapCache.get(pics.get(i % pics.size())), gridSize);

				// Each picked cell is removed from the list, so no two items share a cell.
				int rint = r.nextInt(cellIndices.size());
				int cell = cellIndices.get(rint);
				cellIndices.remove(rint);
	 			
				int row = cell / cols;
				int col = cell % cols; 			
							
				int sngx = 1;
				int sngy = 1;
				
				if (r.nextInt(10) < 5) 
					sngx = 1;
				else
					sngx = -1;
				if (r.nextInt(10) < 5) 
					sngy = 1;
				else
					sngy = -1;
				
				double cellw = 0.1;
				double cellh = 0.1;
				// Items in an edge row or column are pushed toward the inside with twice the
				// jitter range; with a single row the last-row rule wins and pushes upward.
				if (row == 0) {
					sngy = 1;
					cellh = 0.2;
				}
				if (row == rows - 1) {
					sngy = -1;
					cellh = 0.2;
				}
				if (col == 0) {
					sngx = 1;
					cellw = 0.2;
				}
				if (col == cols - 1) {
					sngx = -1;
					cellw = 0.2;
				}
				
				double basex = (1.0 / (double) cols) * col;
				// Centre of column col plus up to 0.9 * cellw of one cell width; with cols 4, col 1
				// and cellw 0.1, x lies in [0.2625, 0.3475].
				double modx = (0.5 + sngx * cellw * ((double) r.nextInt(10) / 10.0)) / (double) cols;
				
				double basey = 1.0 / (double) rows * row;
				// Vertical jitter follows the same rule as modx, in units of row height.
				double mody = (0.5 + sngy * cellh * ((double) r.nextInt(10) / 10.0)) / (double) rows;
				
				pi.position = new PointF((float) (basex + modx), (float) (basey + mody));
				this.photoSlots.add(pi);
			}
		}
	}
	
	@Override
	public void drawLayout(Canvas canvas, double scaleWidth, double scaleHeight, boolean hiResExport) {
		if (this.photoSlots.size() > 0) {
			for (int ix = 0; ix < this.photoSlots.size(); ix++) {
				PileItem slot = (PileItem) this.photoSlots.get(ix);

				canvas.save();

				double alpha = 1;
				// Items drawn above the selected one turn half transparent while it is being
				// dragged or rotated, so the selected item shows through; never in export.
				if ((this.hoverIndex >= 0 && ix != this.hoverIndex && ix > this.hoverIndex && (this.rotatingItem || this.inert)) && !hiResExport)
					alpha = 0.5;
				
				canvas.translate((float) scaleWidth * slot.position.x, (float) scaleHeight * slot.position.y);
				// Rotation is stored in radians, while Canvas.rotate takes degrees.
				canvas.rotate((float) (slot.rotation * (180.0 / Math.PI)));
				
				Bitmap bm = this.getBitmap(slot.photo, hiResExport);
				
				// The photo keeps its aspect ratio, with width set by scale as a fraction of
				// canvas width.
				double pw = scaleWidth * slot.scale;
				double ph = pw * ((double) bm.getHeight() * 1.0 / bm.getWidth());
				
				BoundingBox bb = new BoundingBox(-pw / 2, -ph / 2, pw, ph);
				
				double borderWidth = this.borderFor(pw, ph);
				BoundingBox bb2 = new BoundingBox(bb.left - borderWidth, bb.top - borderWidth, bb.width + borderWidth * 2, bb.height + borderWidth * 2);
				
				// Only the height grows, by 22 percent of the frame diagonal, and since top stays
				// fixed the extra frame appears below the photo.
				if (this.extraHeight) {
					double delta = Math.sqrt(bb2.height * bb2.height + bb2.width * bb2.width) * 0.22;
					bb2.height += delta;
				}
				
				Path p = null;
				if (this.scalloped) {
					p = this.buildPath(bb2);
				}
				
				Paint bgPaint = new Paint();
				bgPaint.setAntiAlias(true);
				bgPaint.setColor(this.pileColor);
				bgPaint.setStyle(Paint.Style.FILL);
				bgPaint.setAlpha((int) (255.0 * alpha));
				// Shadow blur and offsets are given per 2400 pixels of width times 30, so they
				// scale with the drawn size; drawn only when showIds is set and shadows are not
				// disabled.
				if (this.showIds && !this.shadowsDisabled)
					bgPaint.setShadowLayer((float) (this.shadowBlur * 30.0 * (scaleWidth / 2400.0)), (float) (this.shadowOffsetX * (scaleWidth / 2400.0) * 30.0), (float) (this.shadowOffsetY * (scaleWidth / 2400.0) * 30.0), Color.BLACK);
				
				if (this.scalloped)
					canvas.drawPath(p, bgPaint);
				else {
					canvas.drawRect(bb2.toRectF(), bgPaint); 
				}
				
				// Clipping after the frame is drawn keeps the photo inside the scalloped outline;
				// canvas.restore at the end of the iteration lifts the clip.
				if (this.scalloped)
					canvas.clipPath(p);
				
				Paint pai = new Paint();
				pai.setAntiAlias(true);
				pai.setFilterBitmap(true);
				pai.setAlpha((int) (255.0 * alpha));
				
				canvas.drawBitmap(bm, null, bb.toRectF(), pai);
				
				if (hiResExport) {
					try {
						// Export frees the bitmap's pixels as soon as it is drawn; any failure in
						// doing so is ignored.
						bm.recycle();
					} catch (Exception e) {
					}
				}
				
				if (!hiResExport && this.hoverIndex == ix) {
					Paint inner = new Paint();
					inner.setColor(Color.BLUE);
					inner.setStyle(Paint.Style.STROKE);
					inner.setStrokeWidth(2.0f);
					
					Paint outer = new Paint();
					outer.setColor(Color.WHITE);
					outer.setStyle(Paint.Style.STROKE);
					outer.setStrokeWidth(2f);
					
					// The selection outline pairs a blue stroke with a white one, on the same path
					// when scalloped, or as a blue frame rectangle with a white one inset by 2
					// pixels.
					if (this.scalloped) {
						outer.setStrokeWidth(3f);
						canvas.drawPath(p, outer);
						inner.setStrokeWidth(2f);
						canvas.drawPath(p, inner);
					} else {
						canvas.drawRect(bb2.toRectF(), inner);
						BoundingBox bb3 = new BoundingBox(bb2.left + 2, bb2.top + 2, bb2.width - 4, bb2.height - 4);
						canvas.drawRect(bb3.toRectF(), outer);
					}					
				}
				
				canvas.restore();
			}
			
			// Shown when an item is selected, except while it is being moved; the rotate handle is
			// unrotated and the plus icon is centred on the item and turned with it.
			if (this.hoverIndex >= 0 && !hiResExport && (!this.inert || this.rotatingItem)) {
				PointF p = new PointF(this.rotateIconPosition.x, this.rotateIconPosition.y);
				if (this.inert && this.rotatingItem) {
					// While rotating, the handle follows the finger by the drag offset from the
					// press point.
					p.x += (this.dragCurrent.x - this.dragStart.x);
					p.y += (this.dragCurrent.y - this.dragStart.y);
				}
				canvas.drawBitmap(this.rotateIcon, p.x, p.y, null);
				PileItem pi = (PileItem) this.photoSlots.get(this.hoverIndex);
				canvas.save();
				canvas.translate((float) scaleWidth * pi.position.x, (float) scaleHeight * pi.position.y);
				canvas.rotate((float) (pi.rotation * (180.0 / Math.PI)));
				BoundingBox pbox = new BoundingBox(-this.plusIcon.getWidth() / 2.0, -this.plusIcon.getHeight() / 2.0, this.plusIcon.getWidth(), this.plusIcon.getHeight());
				canvas.drawBitmap(this.plusIcon, null, pbox.toRectF(), null);
				canvas.restore();
			}
		}
	}
	
	@Override
	public Cell createPhotoSlot() {
		return new PileItem();
	}
	
	/**
	 * The handle goes 60 pixels right of the item's centre; within 120 pixels of the right edge it
	 * goes 60 below instead, and if that is also within 160 of the bottom, to the left.
	 */
	public void positionHandle(double scaleWidth, double scaleHeight) {
		if (this.hoverIndex >= 0) {
			PileItem pi = (PileItem) this.photoSlots.get(this.hoverIndex);
			PointF p = new PointF((float) (pi.position.x * scaleWidth), (float) (pi.position.y * scaleHeight));
			if (p.x < scaleWidth - 120)
				this.rotateIconPosition = new PointF(p.x + 60, p.y - (float) (this.rotateIcon.getHeight() / 2.0));
			else if (p.y < scaleHeight - 160)
				this.rotateIconPosition = new PointF((float) (p.x - this.rotateIcon.getWidth() / 2.0), p.y + 60);
			else
				this.rotateIconPosition = new PointF(p.x - 60 - this.rotateIcon.getWidth(), (float) (p.y - this.rotateIcon.getHeight() / 2.0));
			
		}		
	}
	
	/**
	 * Returns the smallest k with k * k above the count: 0 gives 1, 3 gives 2, 4 and 8 give 3, 9
	 * gives 4.
	 */
	public int gridSize(int photoCount) {
		int k = 1;
		while (k * k <= photoCount)
			k++;
		return k;
	}
	
	/**
	 * Mode 1 adds extra height, 2 scallops the frame with a wider border, and 3 does both; other
	 * values are stored but leave the flags unchanged.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (this.mode == 0) {
			this.extraHeight = false;
			this.scalloped = false;
			this.borderRatio = 0.03;
		} else if (this.mode == 1) {
			this.extraHeight = true;
			this.scalloped = false;
			this.borderRatio = 0.03;
		} else if (this.mode == 2) {
			this.extraHeight = false;
			this.scalloped = true;
			this.borderRatio = 0.04;
		} else if (this.mode == 3) {
			this.extraHeight = true;
			this.scalloped = true;
			this.borderRatio = 0.04;
		}
	}

	@Override
	public void pressBackground(PointF p, double scaleWidth, double scaleHeight) {
		this.dragStart = new PointF(p.x, p.y);
		this.dragPrevious = new PointF(p.x, p.y);
		this.dragCurrent = new PointF(p.x, p.y);
		this.inert = false;
		this.rotatingItem = false;
		
		if (this.hoverIndex >= 0) {
			// The press must fall strictly inside the rotate icon's rectangle; startRotation
			// records the angle the whole drag is measured from.
			if (this.dragStart.x > this.rotateIconPosition.x && this.dragStart.y > this.rotateIconPosition.y && this.dragStart.x < this.rotateIconPosition.x + this.rotateIcon.getWidth() && this.dragStart.y < this.rotateIconPosition.y + this.rotateIcon.getHeight()) {				
				this.rotatingItem = true;
				PileItem pi = (PileItem) this.photoSlots.get(this.hoverIndex);
				this.startRotation = pi.rotation;
			}
		}
		
		if (!this.rotatingItem) {
			this.clearHover();
			
			// A press that misses every item leaves nothing selected after clearHover.
			int hit = this.hitTest(p, scaleWidth, scaleHeight);
			
			if (hit >= 0) {
				this.deselect();
				this.hoverIndex = hit;
				this.positionHandle(scaleWidth, scaleHeight);
			}
		}
	}
		
	@Override
	public void dragBackground(PointF p, double scaleWidth, double scaleHeight) {
		// inert marks that a drag is under way, which drawLayout and releaseBackground read.
		this.inert = true;
		this.dragPrevious = this.dragCurrent;
		this.dragCurrent = p;
		

		if (this.hoverIndex >= 0) {
			PileItem item = (PileItem) this.photoSlots.get(this.hoverIndex);
			
			if (this.rotatingItem) {
				PointF centre = new PointF((float) (item.position.x * scaleWidth), (float) (item.position.y * scaleHeight));
				double _d = CollageUtils.distance(centre, this.dragPrevious);
				double d = CollageUtils.distance(centre, this.dragCurrent);
				// Scale follows the change in finger distance from the centre since the last
				// event: moving from 100 to 110 pixels away multiplies scale by 1.1.
				double scaleDelta = d / _d;	
				item.scale *= scaleDelta;
				
				double rot1 = this.angleBetween(centre, this.dragStart);
				double rot2 = this.angleBetween(centre, this.dragCurrent);
				// Rotation is set from the total sweep since the press rather than added per
				// event, so small steps do not pile up errors.
				item.rotation = CollageUtils.roundAngle(this.startRotation - (rot1 - rot2));
			}
			else {
				// Each event moves the item by the pixel delta since the previous one, turned into
				// fractions of the canvas.
				double delx = (this.dragCurrent.x - this.dragPrevious.x) / scaleWidth;				
				double dely = (this.dragCurrent.y - this.dragPrevious.y) / scaleHeight;
				item.position = new PointF((float) (delx + item.position.x), (float) (dely + item.position.y));
			}
		}			
	}

	@Override
	public void releaseBackground(PointF p, double scaleWidth, double scaleHeight) {
		this.inert = false;
		this.dragPrevious = this.dragCurrent;
		this.dragCurrent = p;		
		if (this.hoverIndex >= 0) {
			// The handle is re-placed for the item's new centre.
			this.positionHandle(scaleWidth, scaleHeight);
		}
		this.rotatingItem = false;		
	}

	@Override
	public void relayout() {
		// Removes the selected item's photo, and with it every slot showing it, from the pile.
		if (this.hoverIndex >= 0) {
			PileItem slot = (PileItem) this.photoSlots.get(this.hoverIndex);
	    	int idx = this.photos.indexOf(slot.photo);
	    	Set<Integer> rm = new HashSet<Integer>();
	    	rm.add(idx);
	    	this.removeMissingPhotos(rm);
			this.clearHover();		
		}
	}
	
	public int hitTest(PointF p, double scaleWidth, double scaleHeight) {
		// Searching from the end returns the topmost item under the point.
		for (int ix = this.photoSlots.size() - 1; ix >= 0; ix--) {
			PileItem item = (PileItem) this.photoSlots.get(ix);
			
			Matrix m2 = new Matrix();
			m2.preTranslate((float) scaleWidth * item.position.x, (float) scaleHeight * item.position.y);
			m2.preRotate((float) (item.rotation * (180.0 / Math.PI)));
			Matrix inverse = new Matrix();
			// The inverse of the item's translate and rotate maps the touch into the item's own
			// frame, where the photo is centred on the origin.
			m2.invert(inverse);	
			float[] pts = new float[] { p.x, p.y };
			inverse.mapPoints(pts);
			PointF pt = new PointF(pts[0], pts[1]);
			
			Bitmap b = this.bitmapCache.get(item.photo);	
			double pw = scaleWidth * item.scale;
			double ph = pw * ((double) b.getHeight() * 1.0 / b.getWidth());
			BoundingBox bb = new BoundingBox(-pw / 2, -ph / 2, pw, ph);
			
			double borderWidth = this.borderFor(pw, ph);
			// The frame is built as in drawLayout, including extra height; the test uses its
			// rectangle even when the frame is scalloped.
			BoundingBox frame = new BoundingBox(bb.left - borderWidth, bb.top - borderWidth, bb.width + borderWidth * 2, bb.height + borderWidth * 2);
			if (this.extraHeight) {
				double delta = Math.sqrt(frame.height * frame.height + frame.width * frame.width) * 0.22;
				frame.height += delta;
			}
			if (frame.contains(pt))
				return ix;
		}
		
		return -1;
	}
	
	@Override
	public void shuffle() {
		// Scatters afresh, then cycles the style 0 to 2 to 1 to 0; mode 3 is left as it is.
		this.layoutItems();
		if (this.mode == 0) {
			this.mode = 2;
			this.extraHeight = false;
			this.scalloped = true;
			this.borderRatio = 0.04;
		} else if (this.mode == 2) {
			this.mode = 1;
			this.extraHeight = true;
			this.scalloped = false;
			this.borderRatio = 0.03;
		} else if (this.mode == 1) {
			this.mode = 0;
			this.extraHeight = false;
			this.scalloped = false;
			this.borderRatio = 0.03;
		}	
	}
	
	/**
	 * Moving the slot to the end draws it last and makes hitTest find it first; hoverIndex follows
	 * it.
	 */
	public void bringToFront() {
		if (this.hoverIndex >= 0) {
			PileItem pi = (PileItem) this.photoSlots.get(this.hoverIndex);
			this.photoSlots.remove(this.hoverIndex);
			this.photoSlots.add(pi);
			this.hoverIndex = this.photoSlots.size() - 1;
		}
	}
	
	public void sendToBack() {
		if (this.hoverIndex >= 0) {
			PileItem pi = (PileItem) this.photoSlots.get(this.hoverIndex);
			this.photoSlots.remove(this.hoverIndex);
			// At index 0 it is drawn first, under all others; hoverIndex follows it.
			this.photoSlots.add(0, pi);
			this.hoverIndex = 0;
		}
	}
}
