/*
 * Mosaic collage whose cells come from repeated splitting: the first photo gets the whole canvas
 * as a quadrilateral, and each later photo splits the cell with the longest side, so every cell
 * keeps four vertices. After a full rebuild, cells and photos are each sorted and then paired in
 * that order. Drawing, hit testing and dragging all recompute the pixel gap between cells from the
 * current cell shapes. Touch input runs press, drag, release: a press selects a cell and places a
 * move icon, dragging that icon pans the photo inside its cell, and dragging elsewhere then
 * releasing on another cell swaps their photos.
 */
package com.dormerex.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ZigMosaicCollage extends Collage {
    /**
     * spacing here is a fraction of the shortest cell side, as computeSpacing applies it, not a
     * pixel size.
     */
    public ZigMosaicCollage(Context context) {
        super(context);
        showIds = false;
        style = "zigmosaic";
        spacing = 0.04;
    }

    /**
     * Returns the cell whose longest side in pixels is greatest, or -1 when there are no cells;
     * ties keep the earliest cell. Uses the collage's own width and height fields.
     */
    public int largestIndex() {
        int largestIndex = -1;
        double largestSize = -1;
        if (photoSlots.size() > 0) {
            Map m0 = ((PolygonCell) photoSlots.get(0)).measure(width, height);
            largestIndex = 0;
            largestSize = (double) m0.get("biggest");
            for (int i = 1; i < photoSlots.size(); i++) {
                Map mi = ((PolygonCell) photoSlots.get(i)).measure(width, height);
                double smi = (double) mi.get("biggest");
                if (smi > largestSize) {
                    largestIndex = i;
                    largestSize = smi;
                }
            }
        }
        return largestIndex;
    }

    @Override
    public Map toMap(Map map) {
        super.toMap(map);
        return map;
    }

    @Override
    public void loadFromMap(Context context, Map map, String collageId) {
        super.loadFromMap(context, map, collageId);
    }

    /**
     * missingPhotos holds indices into photos, not names. Sorting puts the smallest and largest at
     * the ends, so checking those two against photos.size() bounds the whole set; if either is out
     * of range nothing is removed. Cells that showed a missing photo are given remaining photos in
     * rotation from a random start, so the cell shapes stay as they are.
     */
    @Override
    public void removeMissingPhotos(Set missingPhotos) {
        clearSelection();
        if (missingPhotos != null && missingPhotos.size() > 0 && photos != null && photos.size() > 0) {
            final ArrayList indices = new ArrayList(missingPhotos);
            Collections.sort(indices);

            if ((int) indices.get(0) < photos.size() && (int) indices.get(indices.size() - 1) < photos.size()) {
                ArrayList missingFileNames = new ArrayList();
                for (Integer idx : (ArrayList<Integer>) indices) {
                    missingFileNames.add(photos.get(idx));
                }

                ArrayList remainingFileNames = new ArrayList();
                for (String imgName : photos) {
                    if (!missingFileNames.contains(imgName)) {
                        remainingFileNames.add(imgName);
                    }
                }
                // With no photos left, every cell is dropped instead of being reassigned.
                if (remainingFileNames.size() <= 0) {
                    photoSlots.clear();
                } else {
                    Random g = new Random();
                    int n0 = g.nextInt(remainingFileNames.size());
                    for (int i = 0; i < photoSlots.size(); i++) {
                        PolygonCell cell = (PolygonCell) photoSlots.get(i);
                        if (missingFileNames.contains(cell.photo)) {
                            // Example: with remaining names [x, y, z] and n0 starting at 2, the
                            // first affected cell gets z and the next gets x.
                            cell.photo = (String) remainingFileNames.get(n0 % remainingFileNames.size());
                            n0++;
                        }
                    }
                }

                // removeAll drops every occurrence of each missing name, and the loop clears their
                // cached bitmaps and frame positions.
                photos.removeAll(missingFileNames);
                for (String fileName : (ArrayList<String>) missingFileNames) {
                    bitmapCache.remove(fileName);
                    photoFrameLocations.remove(fileName);
                }
            }
        }
    }

    @Override
    public void restorePhotos(Set<String> photoNames, Map<String, Bitmap> bitmaps) {
        clearSelection();
        if (photoNames != null && photoNames.size() > 0) {
            // Sorting happens only when the collage started empty, so adding photos to an existing
            // layout keeps the current pairings and leaves each new photo in the cell split off
            // for it.
            boolean firstTime = photoSlots.size() <= 0;
            for (String fileName : photoNames) {

                // Every name must have a bitmap in bitmaps.
                Bitmap bmp = bitmaps.get(fileName);

                int idx = largestIndex();
                PolygonCell cell = null;
                // The frame location is the bitmap centre in units where the bitmap is 1 wide; for
                // example, a 400x300 bitmap gives (0.5, 0.375).
                PointF frameLocation = new PointF(0.5f, 0.5f * (1.0f * bmp.getHeight() / bmp.getWidth()));

                // idx is negative only while there are no cells yet, so the first photo gets the
                // full unit square.
                if (idx < 0) {
                    ArrayList<PointF> points = new ArrayList<PointF>();
                    points.add(new PointF(0, 0));
                    points.add(new PointF(1, 0));
                    points.add(new PointF(1, 1));
                    points.add(new PointF(0, 1));
                    cell = new PolygonCell(fileName, points);
                } else {
                    ArrayList<PointF> newCellPoints = splitCell(idx);
                    cell = new PolygonCell(fileName, newCellPoints);
                }


                photoSlots.add(cell);
                photoFrameLocations.put(fileName, frameLocation);
            }

            // bitmapCache must be filled before sortCells, because ZigMosaicAspectComparator reads it.
            for (String fileName : photoNames) {
                photos.add(fileName);
                bitmapCache.put(fileName, bitmaps.get(fileName));
            }
            if (firstTime) {
                sortCells();
            }

        }
    }

    /**
     * Gap in pixels: the shortest side among all cells, times spacing, times 0.7; it is 0 when
     * there are no cells. Example: with spacing 0.04 and a shortest side of 250 px the gap is 250
     * * 0.04 * 0.7 = 7 px.
     */
    public double computeSpacing(double width, double height) {
        double sp = 0;
        if (photoSlots.size() > 0) {
            Map m0 = ((PolygonCell) photoSlots.get(0)).measure(width, height);
            sp = (double) m0.get("smallest") * spacing;
            for (Cell ci : photoSlots) {
                Map mi = ((PolygonCell) ci).measure(width, height);
                double smi = (double) mi.get("smallest") * spacing;
                if (smi < sp) {
                    sp = smi;
                }
            }
            sp *= 0.7;
        }
        return sp;
    }

    /**
     * Cells are put in ZigMosaicRatioComparator order, then the photos they hold are sorted by
     * aspect ratio and written back one per cell in that order. The set of photos shown is
     * unchanged; only which cell shows which photo changes.
     */
    public void sortCells() {
        if (photoSlots.size() > 0) {
            Collections.sort(photoSlots, new ZigMosaicRatioComparator(this));

            ArrayList imageNames = new ArrayList();
            for (Cell c : photoSlots) {
                imageNames.add(c.photo);
            }

            Collections.sort(imageNames, new ZigMosaicAspectComparator(this));

            for (int i = 0; i < photoSlots.size(); i++) {
                photoSlots.get(i).photo = (String) imageNames.get(i);
            }
        }

    }

    /**
     * Mode 0 requires width at least height and mode 1 requires height at least width; when the
     * current size breaks that, the two swap and shuffle rebuilds the cells for the new
     * proportions. Other values do nothing.
     */
    @Override
    public void setOrientation(int portraitOrLandscape) {
        clearSelection();
        if (portraitOrLandscape == 0) {
            if (height > width) {
                //transpose
                int t = height;
                height = width;
                width = t;
                shuffle();
            }
        } else if (portraitOrLandscape == 1) {
            if (height < width) {
                //transpose
                int t = height;
                height = width;
                width = t;
                shuffle();
            }
        }
    }

    @Override
    public void drawLayout(Canvas canvas, double width, double height, boolean forExport) {
        if (photoSlots.size() > 0) {
            canvas.save();

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(true);
            if (showIds && !shadowsDisabled) {
                // Shadow sizes scale with width / 2400, so preview and export keep the same
                // proportions; at width 1200 a blur of 1 becomes 15 px.
                p.setShadowLayer((float) (shadowBlur * 30.0 * (width / 2400.0)),
                        (float) (shadowOffsetX * (width / 2400.0) * 30.0),
                        (float) (shadowOffsetY * (width / 2400.0) * 30.0),
                        Color.BLACK);
            }

            double currentSpacing = computeSpacing(width, height);

            double opacity = 1.0;
            if (hoverIndex >= 0 && panning && !forExport) {
                PolygonCell cell = (PolygonCell) photoSlots.get(hoverIndex);
                BoundingBox bounds = cell.getBoundsAt(currentSpacing, width, height);
                drawImage(canvas, getBitmap(cell.photo,forExport), bounds,
                        photoFrameLocations.get(cell.photo), 1.0);
                // This opacity applies to every other cell in the loop below.
                opacity = 0.2;
            }

            // bounds of the hovered cell, used for the drag preview below
            BoundingBox bounds = null;
            for (int i = 0; i < photoSlots.size(); i++) {

                // A save and restore for each cell keeps each clip limited to that cell.
                canvas.save();
                PolygonCell cell = (PolygonCell) photoSlots.get(i);
                Path path = cell.toPath(width, height, currentSpacing);
                canvas.clipPath(path);
                BoundingBox cellBounds = cell.getBoundsAt(currentSpacing, width, height);
                Bitmap b = getBitmap(cell.photo, forExport);

                if (hoverIndex != i || !panning || forExport) {
                    drawImageWithPaint(canvas, b, cellBounds, photoFrameLocations.get(cell.photo), opacity, p);
                }
                // On export each cell's bitmap is recycled right after it is drawn, and any
                // exception from recycling is ignored.
                if (forExport) {
                    try {
                    b.recycle();
                    } catch (Exception ex) {

                    }
                }

                if (!forExport) {
                    if (hoverIndex == i) {
                        Paint p0 = new Paint();
                        p0.setColor(Color.BLUE);
                        p0.setStyle(Paint.Style.STROKE);
                        p0.setStrokeWidth(6.0f);
                        Paint p1 = new Paint();
                        p1.setColor(Color.WHITE);
                        p1.setStyle(Paint.Style.STROKE);
                        p1.setStrokeWidth(2.0f);
                        // The wide blue stroke goes first and the thin white one on top, giving a
                        // two-tone outline.
                        canvas.drawPath(path, p0);
                        canvas.drawPath(path, p1);
                        bounds = cellBounds;
                    }
                }
                canvas.restore();
            }

            canvas.restore();


            if (hoverIndex >= 0 && !forExport) {
                PolygonCell cell = (PolygonCell) photoSlots.get(hoverIndex);
                // bounds was set in the loop because the selected cell is drawn in non-export
                // mode; the preview is that rectangle moved by the drag offset, at 0.7 opacity.
                if (inert && !panning) {
                    BoundingBox b = new BoundingBox(
                            bounds.left + (dragCurrent.x - dragStart.x),
                            bounds.top + (dragCurrent.y - dragStart.y), bounds.width, bounds.height);
                    drawImageWithPaint(canvas, getBitmap(cell.photo, forExport), b, photoFrameLocations.get(cell.photo), 0.7, p);

                } else {
                    // The icon follows the finger only while a pan drag is in progress; otherwise
                    // it stays where placeMoveIcon put it.
                    PointF drawLocation = new PointF(initialPosition.x, initialPosition.y);
                    if (inert && panning) {
                        drawLocation.x += (dragCurrent.x - dragStart.x);
                        drawLocation.y += (dragCurrent.y - dragStart.y);
                    }
                    canvas.drawBitmap(moveIcon, drawLocation.x, drawLocation.y, null);
                }
            }

        }
    }

    /**
     * True from a press on the move icon until the next release or press; it switches dragging
     * from moving a photo to another cell to panning the photo inside its cell.
     */
    boolean panning = false;

    @Override
    public Cell createPhotoSlot() {
        return new PolygonCell();
    }

    /**
     * The icon goes 60 px right of the selected cell's centre, centred vertically. If the centre
     * is within 120 px of the right edge it goes 60 px below instead, and if the centre is also
     * within 160 px of the bottom it goes 60 px to the left. Example: on 1000x800, a centre at
     * (950, 400) places the icon at x 950 minus half its width, y 460.
     */
    public void placeMoveIcon(double width, double height) {
        if (hoverIndex >= 0) {
            PolygonCell cell = (PolygonCell) photoSlots.get(hoverIndex);
            BoundingBox bounds = cell.getBounds();
            PointF center = new PointF((float) ((bounds.left + bounds.width / 2) * width), (float) ((bounds.top + bounds.height / 2) * height));
            if (center.x < width - 120) {
                initialPosition = new PointF(center.x + 60, (float) (center.y - moveIcon.getHeight() / 2.0));
            } else if (center.y < height - 160) {
                initialPosition = new PointF((float) (center.x - moveIcon.getWidth() / 2.0), center.y + 60);
            } else {
                initialPosition = new PointF(center.x - 60 - moveIcon.getWidth(), (float) (center.y - moveIcon.getHeight() / 2.0));
            }
        }
    }

    // Splits the cell at idx across its longest side at a random ratio; the cell keeps one part,
    // the points of the other part are returned.
    public ArrayList<PointF> splitCell(int idx) {

        PolygonCell c = (PolygonCell) photoSlots.get(idx);
        Random g = new Random();
        // t1 and t2 are drawn separately from 0.42 to 0.58 in steps of 0.01, so the cut line is
        // usually not parallel to the uncut sides.
        double t1 = 0.42 + g.nextInt(17) / 100.0, t2 = 0.42 + g.nextInt(17) / 100.0;
        Map d = c.measure(width, height);
        // Only the parity of the longest edge's index matters: an even index cuts edges a-b and
        // cc-dd, an odd one cuts b-cc and dd-a.
        int sidx = (int) (double) d.get("biggesti");
        PointF a = c.points.get(0),
                b = c.points.get(1),
                cc = c.points.get(2),
                dd = c.points.get(3);
        ArrayList<PointF> newPoints = null;

        if (sidx % 2 == 0) {

            // Example: for the unit square with t1 0.5 and t2 0.45, p1 is (0.5, 0) and p2 is
            // (0.45, 1).
            PointF p1 = new PointF((float) (t1 * a.x + (1.0 - t1) * b.x), (float) (t1 * a.y + (1.0 - t1) * b.y));
            PointF p2 = new PointF((float) (t2 * cc.x + (1.0 - t2) * dd.x), (float) (t2 * cc.y + (1.0 - t2) * dd.y));
            ArrayList<PointF> c1pts = new ArrayList<PointF>();
            c1pts.add(a);
            c1pts.add(p1);
            c1pts.add(p2);
            c1pts.add(dd);
            // The existing cell is changed in place, and the p1 and p2 objects are shared by both
            // cells' lists; both halves keep the original vertex winding.
            c.points = c1pts;
            newPoints = new ArrayList<PointF>();
            newPoints.add(p1);
            newPoints.add(b);
            newPoints.add(cc);
            newPoints.add(p2);
        } else {

            PointF p1 = new PointF((float) (t1 * b.x + (1.0 - t1) * cc.x), (float) (t1 * b.y + (1.0 - t1) * cc.y));
            PointF p2 = new PointF((float) (t2 * dd.x + (1.0 - t2) * a.x), (float) (t2 * dd.y + (1.0 - t2) * a.y));
            ArrayList<PointF> c1pts = new ArrayList<PointF>();
            c1pts.add(a);
            c1pts.add(b);
            c1pts.add(p1);
            c1pts.add(p2);
            c.points = c1pts;
            newPoints = new ArrayList<PointF>();
            newPoints.add(cc);
            newPoints.add(dd);
            newPoints.add(p2);
            newPoints.add(p1);
        }

        return newPoints;
    }


    @Override
    public void pressBackground(PointF pressLocation, double width, double height) {

        // All three drag points start at the press, so a drag begins with zero offset.
        dragStart = new PointF(pressLocation.x, pressLocation.y);
        dragPrevious = new PointF(pressLocation.x, pressLocation.y);
        dragCurrent = new PointF(pressLocation.x, pressLocation.y);
        panning = false;
        // A press on the current selection's move icon starts panning and keeps the selection; any
        // other press clears the hover and selects the cell under the finger, if there is one.
        if (hoverIndex >= 0) {
            // The icon hit box is in pixels at initialPosition, which placeMoveIcon set for this
            // selection.
            BoundingBox wb = new BoundingBox(initialPosition.x, initialPosition.y, moveIcon.getWidth(), moveIcon.getHeight());
            if (wb.contains(dragStart)) {
                panning = true;
            }
        }
        if (!panning) {
            clearHover();
            int idx = findCellAt(pressLocation, width, height);
            if (idx >= 0) {
                deselect();
                hoverIndex = idx;
                placeMoveIcon(width, height);
            }
        }
    }

    /**
     * Only panning changes stored state here; a drag that is not panning just records dragCurrent,
     * which drawLayout uses to offset the preview. Panning moves the photo's frame location
     * against the finger at half speed, scaled by the fitted image size over the cell's inner
     * size.
     */
    @Override
    public void dragBackground(PointF pressLocation, double width, double height) {
        inert = true;
        dragPrevious = dragCurrent;
        dragCurrent = pressLocation;
        if (hoverIndex >= 0) {
            double currentSpacing = computeSpacing(width, height);
            PolygonCell cell = (PolygonCell) photoSlots.get(hoverIndex);
            if (panning) {
                double deltax = 0.5 * (dragCurrent.x - dragPrevious.x);
                double deltay = 0.5 * (dragCurrent.y - dragPrevious.y);
                PointF loc = photoFrameLocations.get(cell.photo);
                Bitmap bmp = bitmapCache.get(cell.photo);
                // A missing location falls back to the bitmap centre, the same default
                // restorePhotos uses.
                if (loc == null) {
                    loc = new PointF(0.5f, 0.5f * (1.0f * bmp.getHeight() / bmp.getWidth()));
                }
                // The cell's inner pixel size comes from its raw unit bounds minus the gap on both
                // sides.
                double biggerWidth = cell.getBounds().width * width - 2.0 * currentSpacing;
                double biggerHeight = cell.getBounds().height * height - currentSpacing * 2.0;
                Size fitted = fitSize(bmp, loc, new Size(biggerWidth, biggerHeight));
                Size scaledBitmapSize = new Size(1.0, (bmp.getHeight() * 1.0 / bmp.getWidth()));

                deltax = deltax * fitted.width / biggerWidth;
                deltay = fitted.height * deltay / biggerHeight;

                // x is kept within 0.15 to 0.85 of the bitmap width, which is 1 unit, and y within
                // the same fractions of its height in those units; for example, a 400x300 bitmap
                // limits y to 0.1125 to 0.6375.
                if (loc.x - deltax > 0.85) {
                    loc.x = 0.85f;
                } else if (loc.x - deltax < 0.15) {
                    loc.x = 0.15f;
                } else {
                    loc.x -= deltax;
                }
                if (loc.y - deltay > 0.85 * scaledBitmapSize.height) {
                    loc.y = (float) (0.85 * scaledBitmapSize.height);
                } else if (loc.y - deltay < 0.15 * scaledBitmapSize.height) {
                    loc.y = (float) (0.15 * scaledBitmapSize.height);
                } else {
                    loc.y -= deltay;
                }
                photoFrameLocations.put(cell.photo, loc);
            }
        }
    }

    /**
     * Returns the first cell whose inset polygon holds the pixel location, or -1, including for
     * presses in the gaps between cells.
     */
    public int findCellAt(PointF location, double width, double height) {
        double currentSpacing = computeSpacing(width, height);
        for (int i = 0; i < photoSlots.size(); i++) {
            if (((PolygonCell) photoSlots.get(i)).containsPoint(width, height, currentSpacing, location)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Releasing a drag that was not panning over a different cell swaps the two cells' photos, and
     * the selection moves to the target cell with the photo. Frame locations are keyed by photo
     * name, so they travel with the photos. The move icon is then placed again for the current
     * selection.
     */
    @Override
    public void releaseBackground(PointF pressLocation, double width, double height) {
        inert = false;
        dragPrevious = dragCurrent;
        dragCurrent = pressLocation;
        if (hoverIndex >= 0) {
            if (!panning) {
                int idx = findCellAt(pressLocation, width, height);
                if (idx >= 0 && hoverIndex != idx) {
                    PolygonCell c = (PolygonCell) photoSlots.get(hoverIndex);
                    PolygonCell c1 = (PolygonCell) photoSlots.get(idx);
                    String tmp = c.photo;
                    c.photo = c1.photo;
                    c1.photo = tmp;
                    hoverIndex = idx;
                }
            }
            placeMoveIcon(width, height);
        }
        panning = false;
    }

    /**
     * With a cell selected, the photo in it is removed through its index in photos and the layout
     * is rebuilt from the remaining photos; if that was the last photo, no cells remain and
     * shuffle does nothing. Without a selection nothing happens.
     */
    @Override
    public void relayout() {
        if (hoverIndex >= 0) {
            PolygonCell cell = (PolygonCell) photoSlots.get(hoverIndex);
            int idx = photos.indexOf(cell.photo);
            Set indices = new HashSet();
            indices.add(idx);
            removeMissingPhotos(indices);
            clearHover();
            shuffle();
        }
    }

    /**
     * Every cell is discarded and the split layout is rebuilt from the names copyShuffled returns,
     * then sortCells pairs photos with cells. Nothing happens when there are no cells, even if
     * photos exist.
     */
    @Override
    public void shuffle() {
        clearSelection();
        if (photoSlots.size() > 0) {
            photoSlots.clear();
            ArrayList<String> shuffledNames = copyShuffled();
            for (String fileName : shuffledNames) {

                int idx = largestIndex();
                PolygonCell cell = null;

                if (idx < 0) {
                    ArrayList<PointF> points = new ArrayList<PointF>();
                    points.add(new PointF(0, 0));
                    points.add(new PointF(1, 0));
                    points.add(new PointF(1, 1));
                    points.add(new PointF(0, 1));
                    cell = new PolygonCell(fileName, points);
                } else {
                    ArrayList<PointF> newCellPoints = splitCell(idx);
                    cell = new PolygonCell(fileName, newCellPoints);
                }
                photoSlots.add(cell);
            }

            sortCells();
        }
    }

}
