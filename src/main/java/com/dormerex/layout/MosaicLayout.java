/*
 * Builds a mosaic collage by repeated splitting: each photo added cuts whichever cell is currently
 * largest in two, at a random point across its longer side, and every cell keeps a fractional rect
 * inside the unit square. sortCells then pairs cells and photos by aspect-ratio rank, so narrow
 * photos land in narrow cells. Drawing and hit testing inset each rect by a gap taken from the
 * thinnest cell. The touch handlers share hoverIndex, moving, inert, the drag points and
 * initialPosition. Pressing a cell selects it, dragging it onto another cell swaps their photos,
 * and dragging from the move icon pans the photo inside its cell.
 */
package com.dormerex.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MosaicLayout extends Collage {

    /**
     * Spacing 0.04 is the fraction of a cell's side that getGap works from. moving starts false,
     * so no drag pans a photo until the move icon is pressed.
     */
    public MosaicLayout(Context context) {
        super(context);
        showIds = false;
        style = "mosaic";
        spacing = 0.04;
        moving = false;
    }

    /**
     * Finds the cell whose larger scaled side, from fittedSize, is biggest, and new photos split
     * that cell. Ties keep the earlier index. An empty layout gives -1, which callers read as "use
     * the whole canvas".
     */
    int largestIndex() {
        int largestIndex;
        if (photoSlots.size() <= 0) {
            largestIndex = -1;
        } else {
            largestIndex = 0;
            double largestSize = ((MosaicCell) photoSlots.get(0)).fittedSize(width, height);
            for (int i = 1; i < photoSlots.size(); i++) {
                double size = ((MosaicCell) photoSlots.get(i)).fittedSize(width, height);
                if (size > largestSize) {
                    largestSize = size;
                    largestIndex = i;
                }
            }
        }
        return largestIndex;
    }

    /**
     * Insets each side by gap, doubled on canvas edges, so inner gaps (two half gaps
     * meeting) match the outer border. Edges use a 0.001 tolerance because split fractions
     * accumulate rounding error.
     */
    BoundingBox cellRect(MosaicCell cell, double gap, double canvasWidth, double canvasHeight) {
        double left = gap;
        if (cell.rect.left < 0.001) {
            left = gap * 2.0;
        }
        double right = gap;
        if (cell.rect.left + cell.rect.width > 0.999) {
            right = gap * 2.0;
        }
        double top = gap;
        if (cell.rect.top < 0.001) {
            top = gap * 2.0;
        }
        double bottom = gap;
        if (cell.rect.top + cell.rect.height > 0.999) {
            bottom = gap * 2.0;
        }

        // Example: gap 7, a 1000-wide canvas and a cell with left 0 and width 0.5 give a left
        // inset of 14 and a right inset of 7, so x = 14 and width = 500 - 21 = 479.
        return new BoundingBox(
                cell.rect.left * canvasWidth + left,
                cell.rect.top * canvasHeight + top,
                cell.rect.width * canvasWidth - (left + right),
                cell.rect.height * canvasHeight - (top + bottom));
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

    // removes the photos at the given indices and gives their cells other photos
    @Override
    public void removeMissingPhotos(Set missingIndices) {
        // The selection is cleared first because cells may change photos or disappear below.
        clearSelection();
        if ((missingIndices == null) || (missingIndices.size() <= 0) || (photos == null) || (photos.size() <= 0)) {
            return;
        }
        // sorted copy of the indices to remove
        List sortedIndices = new ArrayList(missingIndices);
        // Once the indices are sorted, the last one is the largest, so the bounds check only needs
        // the two ends.
        Collections.sort(sortedIndices);
        // check that indices are in bounds
        if ((((Integer) sortedIndices.get(0)).intValue() >= photos.size())
                || (((Integer) sortedIndices.get(sortedIndices.size() - 1)).intValue() >= photos.size())) {
            return;
        }

        List deletedObjects = new ArrayList();
        for (Object index : sortedIndices) {
            deletedObjects.add(photos.get(((Integer) index).intValue()));
        }

        // Photos are matched by string, so every copy of a deleted id is dropped, not just the one
        // at the given index.
        List remainingPhotos = new ArrayList();
        Iterator photoIterator = photos.iterator();
        while (photoIterator.hasNext()) {
            String photo = (String) photoIterator.next();
            if (!deletedObjects.contains(photo)) {
                remainingPhotos.add(photo);
            }
        }
        if (remainingPhotos.size() <= 0) {
            // With no photos left, every cell is dropped instead of keeping a deleted photo.
            photoSlots.clear();
        } else {
            // Orphaned cells take the remaining photos in turn from a random start and wrap
            // around. With 3 remaining and start 2, the orphans get photos 2, 0 and 1.
            int currentExtraPhotoIndex = new Random().nextInt(remainingPhotos.size());
            for (int c = 0; c < photoSlots.size(); c++) {
                MosaicCell cellToFix = (MosaicCell) photoSlots.get(c);
                if (deletedObjects.contains(cellToFix.photo)) {
                    cellToFix.photo = (String) remainingPhotos.get(currentExtraPhotoIndex % remainingPhotos.size());
                    currentExtraPhotoIndex++;
                }
            }
        }
        // The removed ids also lose their cached bitmaps and framing points.
        photos.removeAll(deletedObjects);
        Iterator deletedIterator = deletedObjects.iterator();
        while (deletedIterator.hasNext()) {
            String toRemove = (String) deletedIterator.next();
            bitmapCache.remove(toRemove);
            photoFrameLocations.remove(toRemove);
        }
    }

    // adds the given photos, each one splitting the currently largest cell
    @Override
    public void restorePhotos(Set<String> photoIds, Map<String, Bitmap> loadedPhotos) {
        clearSelection();
        if ((photoIds == null) || (photoIds.size() <= 0)) {
            return;
        }
        // Records whether the layout started empty. Only then are photos re-paired by aspect rank,
        // so adding photos to an existing mosaic keeps the current assignments.
        boolean firstRestored = photoSlots.size() <= 0;
        Iterator pidIterator = photoIds.iterator();
        while (pidIterator.hasNext()) {
            String photoId = (String) pidIterator.next();
            Bitmap photoImage = loadedPhotos.get(photoId);
            // splitCell shrinks the largest cell in place and returns the other part, which
            // becomes the new photo's cell.
            int index = largestIndex();
            // The default framing centres the photo, with x at 0.5 of its width and y at half its
            // height-to-width ratio. For a 4:3 landscape photo, 3/4 = 0.75 halved gives y = 0.375.
            PointF frameLocation = new PointF(0.5F, (0.5F * (((float) photoImage.getHeight()) * 1.0F / ((float) photoImage.getWidth()))));
            BoundingBox cellRect = index < 0 ? new BoundingBox(0.0, 0.0, 1.0, 1.0) : splitCell(index);
            photoSlots.add(new MosaicCell(photoId, cellRect));
            photoFrameLocations.put(photoId, frameLocation);

        }

        // Bitmaps go into bitmapCache before sortCells runs, because AspectComparator reads each
        // photo's bitmap from there.
        Iterator photoIterator = photoIds.iterator();
        while (photoIterator.hasNext()) {
            String photoId = (String) photoIterator.next();
            photos.add(photoId);
            bitmapCache.put(photoId, loadedPhotos.get(photoId));
        }

        if (firstRestored) {
            sortCells();
        }
    }

    /**
     * The gap is 0.7 of the smallest scaled side over all cells, so the insets grow and shrink
     * with the thinnest cell. With spacing 0.04, a 1000x1000 canvas and a thinnest side of 0.25,
     * the side gives 1000 * 0.04 * 0.25 = 10, and the gap is 7 pixels.
     */
    double getGap(double canvasWidth, double canvasHeight) {
        if (photoSlots.size() <= 0) {
            return 0.0;
        }
        double firstAttempt = canvasWidth * spacing * ((MosaicCell) photoSlots.get(0)).rect.width;
        double ret = firstAttempt;
        Iterator mosaicCellIterator = photoSlots.iterator();
        while (mosaicCellIterator.hasNext()) {
            MosaicCell mosaicCell = (MosaicCell) mosaicCellIterator.next();
            firstAttempt = canvasWidth * spacing * mosaicCell.rect.width;
            if (firstAttempt < ret) {
                ret = firstAttempt;
            }
            firstAttempt = canvasHeight * spacing * mosaicCell.rect.height;
            if (firstAttempt < ret) {
                ret = firstAttempt;
            }
        }
        return ret * 0.7;
    }

    @Override
    public void setOrientation(int orientation) {
        clearSelection();
        // Orientation 0 makes width at least height, and 1 makes height at least width. After a
        // swap the layout is reshuffled, since splitCell chose the existing cuts from the old
        // proportions.
        if (orientation == 0) {
            if (this.height > width) {
                int hold = this.height;
                this.height = width;
                width = hold;
                shuffle();
            }
        } else if (orientation == 1) {
            if (this.height < width) {
                int hold = this.height;
                this.height = width;
                width = hold;
                shuffle();
            }
        }
    }

    @Override
    public void drawLayout(Canvas canvas, double canvasWidth, double canvasHeight, boolean isFull) {
        if (photoSlots.size() <= 0) {
            return;
        }

        canvas.save();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if ((showIds) && (!shadowsDisabled)) {
            // Shadow sizes are set for a 2400-wide canvas and scale with canvasWidth, so they are
            // halved at 1200.
            paint.setShadowLayer((float) (shadowBlur * 30.0 * (canvasWidth / 2400.0)),
                    (float) (shadowOffsetX * (canvasWidth / 2400.0) * 30.0),
                    (float) (shadowOffsetY * (canvasWidth / 2400.0) * 30.0), Color.BLACK);
        }

        double alphaLevel = 1.0;
        double gap = getGap(canvasWidth, canvasHeight);
        // While a photo is being panned in an interactive render, its cell is drawn first at full
        // opacity and all other cells at 0.2. The loop below skips that cell.
        if ((hoverIndex >= 0) && (moving) && (!isFull)) {
            alphaLevel = 0.2;
            MosaicCell hoverCell = (MosaicCell) photoSlots.get(hoverIndex);
            BoundingBox wholeFrame = cellRect(hoverCell, gap, canvasWidth, canvasHeight);

            Bitmap image = getBitmap(hoverCell.photo, isFull);
            drawImage(canvas, image, wholeFrame, photoFrameLocations.get(hoverCell.photo), 1.0);
        }

        BoundingBox maybeFocusFrame = null;
        int position = 0;
        while (position < photoSlots.size()) {
            MosaicCell cell = (MosaicCell) photoSlots.get(position);
            BoundingBox wholeCellFrame = cellRect(cell, gap, canvasWidth, canvasHeight);

            Bitmap cellImage = getBitmap(cell.photo, isFull);
            if ((hoverIndex != position) || (!moving) || (isFull)) {
                PointF posFraction = photoFrameLocations.get(cell.photo);
                drawImageWithPaint(canvas, cellImage, wholeCellFrame, posFraction, alphaLevel, paint);
            }
            // Full renders load bitmaps that are used once, so each is recycled right after
            // drawing.
            if (isFull) {
                try {
                    cellImage.recycle();
                } catch (Exception e) {

                }
            }
            // The selection outline is a 2-pixel blue stroke on the frame, with a white stroke 2
            // pixels inside it.
            if ((!isFull) && (hoverIndex == position)) {
                maybeFocusFrame = wholeCellFrame;
                Paint blueOut = new Paint();
                blueOut.setColor(Color.BLUE);
                blueOut.setStyle(Paint.Style.STROKE);
                blueOut.setStrokeWidth(2.0f);
                Paint whiteIn = new Paint();
                whiteIn.setColor(Color.WHITE);
                whiteIn.setStyle(Paint.Style.STROKE);
                whiteIn.setStrokeWidth(2.0f);
                canvas.drawRect(wholeCellFrame.toRectF(), blueOut);
                canvas.drawRect(new BoundingBox(wholeCellFrame.left + 2.0, wholeCellFrame.top + 2.0, wholeCellFrame.width - 4.0, wholeCellFrame.height - 4.0).toRectF(), whiteIn);
            }
            position += 1;
        }
        canvas.restore();

        if ((hoverIndex >= 0) && (!isFull)) {
            BoundingBox dragPosition;
            MosaicCell focusedCell = (MosaicCell) photoSlots.get(hoverIndex);
            // maybeFocusFrame is set only when hoverIndex is a valid cell in the loop above, as it
            // is when not drawing a full render.
            if ((inert) && (!moving)) {
                dragPosition = new BoundingBox(
                        maybeFocusFrame.left + (dragCurrent.x - dragStart.x),
                        (maybeFocusFrame.top + (dragCurrent.y - dragStart.y)),
                        maybeFocusFrame.width,
                        maybeFocusFrame.height);
                drawImageWithPaint(canvas,
                        getBitmap(focusedCell.photo, isFull),
                        dragPosition,
                        photoFrameLocations.get(focusedCell.photo), 0.7, paint);
            } else {
                // Otherwise the move icon is drawn at initialPosition, and during a pan it follows
                // the finger.
                PointF drawPosition = new PointF(initialPosition.x, initialPosition.y);
                if ((inert) && (moving)) {
                    drawPosition.x += dragCurrent.x - dragStart.x;
                    drawPosition.y += dragCurrent.y - dragStart.y;
                }
                canvas.drawBitmap(moveIcon, drawPosition.x, drawPosition.y, null);
            }
        }
    }

    /**
     * Returns false, so splitCell always picks a random fraction.
     */
    boolean isEvenSplit() {
        return false;
    }

    @Override
    public Cell createPhotoSlot() {
        return new MosaicCell();
    }

    /**
     * Places the move icon 60 px right of the hovered cell's centre, centred vertically. Within
     * 120 px of the right edge it goes 60 px below the centre instead, and if that is also within
     * 160 px of the bottom, it goes to the left. pressBackground hit-tests the icon at
     * initialPosition.
     */
    public void placeButton(double canvasWidth, double canvasHeight) {
        if (hoverIndex >= 0) {
            MosaicCell hoverCell = (MosaicCell) photoSlots.get(hoverIndex);
            PointF hoverCenter = new PointF(((float) ((hoverCell.rect.left + (hoverCell.rect.width / 2.0)) * canvasWidth)), ((float) ((hoverCell.rect.top + (hoverCell.rect.height / 2.0)) * canvasHeight)));
            if (hoverCenter.x < canvasWidth - 120.0) {
                initialPosition = new PointF(hoverCenter.x + 60.0f, hoverCenter.y - (((float) moveIcon.getHeight()) / 2.0f));
            } else if (hoverCenter.y < canvasHeight - 160.0) {
                initialPosition = new PointF(hoverCenter.x - (((float) moveIcon.getWidth()) / 2.0f), hoverCenter.y + 60.0f);
            } else {
                initialPosition = new PointF((hoverCenter.x - 60.0f) - ((float) moveIcon.getWidth()), hoverCenter.y - (((float) moveIcon.getHeight()) / 2.0f));
            }
        }
    }

    BoundingBox splitCell(int index) {
        MosaicCell cell = (MosaicCell) photoSlots.get(index);
        Random rand = new Random();
        double splitLocation;
        if (isEvenSplit()) {
            splitLocation = 0.5;
        } else {
            // The fraction runs from 0.40 to 0.59 in steps of 0.01, because nextInt(20) gives 0 to
            // 19.
            splitLocation = 0.4 + (((double) rand.nextInt(20)) / 100.0);
        }
        BoundingBox extraCell;
        BoundingBox oldCell = cell.rect;
        // The cut runs across the longer side in pixels, measured with the layout's own width and
        // height. A 0.5 x 1 cell on a 1000x1000 layout is 500 wide and 1000 tall. With split 0.45
        // it keeps height 0.45, and the returned cell starts at top 0.45 with height 0.55.
        if ((cell.rect.width * width) < (cell.rect.height * height)) {
            cell.rect = new BoundingBox(oldCell.left, oldCell.top, oldCell.width, oldCell.height * splitLocation);
            extraCell = new BoundingBox(oldCell.left, oldCell.top + (oldCell.height * splitLocation), oldCell.width, oldCell.height * (1.0 - splitLocation));
        } else {
            cell.rect = new BoundingBox(oldCell.left, oldCell.top, oldCell.width * splitLocation, oldCell.height);
            extraCell = new BoundingBox(oldCell.left + (oldCell.width * splitLocation), oldCell.top, oldCell.width * (1.0 - splitLocation), oldCell.height);
        }
        return extraCell;
    }

    /**
     * True only during a press that began on the move icon. It turns dragging from swapping cells
     * into panning the photo.
     */
    boolean moving;

    @Override
    public void pressBackground(PointF point, double canvasWidth, double canvasHeight) {
        // All three drag points start at the press, so later deltas are measured from here.
        dragStart = new PointF(point.x, point.y);
        dragPrevious = new PointF(point.x, point.y);
        dragCurrent = new PointF(point.x, point.y);
        moving = false;
        // A press on the current selection's move icon starts a pan. Any other press clears the
        // hover and selects the cell under the point, if there is one.
        if ((hoverIndex >= 0)) {
            BoundingBox buttonPositionBox = new BoundingBox(initialPosition.x, initialPosition.y, moveIcon.getWidth(), moveIcon.getHeight());
            if ((buttonPositionBox.contains(dragStart))) {
                moving = true;
            }
        }
        if (!moving) {
            clearHover();
            int newIndex = cellIndexAt(point, canvasWidth, canvasHeight);
            if (newIndex >= 0) {
                deselect();
                hoverIndex = newIndex;
                placeButton(canvasWidth, canvasHeight);
            }
        }
    }

    @Override
    public void dragBackground(PointF target, double canvasWidth, double canvasHeight) {
        // inert tells drawLayout that a drag is in progress, and releaseBackground clears it.
        inert = true;
        dragPrevious = dragCurrent;
        dragCurrent = target;
        if ((hoverIndex >= 0)) {
            double gap = getGap(canvasWidth, canvasHeight);
            MosaicCell hoverCell = (MosaicCell) photoSlots.get(hoverIndex);
            if (moving) {
                // Pans at half the finger's speed, then scales the delta by fitSize's width or
                // height over the cell's pixel size before shifting loc.
                double dx = (dragCurrent.x - dragPrevious.x) * 0.5;
                double dy = (dragCurrent.y - dragPrevious.y) * 0.5;
                PointF loc = photoFrameLocations.get(hoverCell.photo);
                Bitmap bitmap = bitmapCache.get(hoverCell.photo);
                // A photo with no stored framing gets the same centred default that restorePhotos
                // uses.
                if (loc == null) {
                    loc = new PointF(0.5f, 0.5f * (((float) bitmap.getHeight()) * 1.0f / ((float) bitmap.getWidth())));
                }
                // The cell size assumes one gap on each side, whereas cellRect doubles the inset
                // on canvas edges.
                double cellWidth = (hoverCell.rect.width * canvasWidth) - (gap * 2.0);
                double cellHeight = (hoverCell.rect.height * canvasHeight) - (gap * 2.0);
                Size cellSize = fitSize(bitmap, loc, new Size(cellWidth, cellHeight));

                Size sourceSize = new Size(1.0, ((double) bitmap.getHeight()) * 1.0 / ((double) bitmap.getWidth()));
                dx = dx * cellSize.width / cellWidth;
                dy = cellSize.height * dy / cellHeight;
                // loc moves opposite the scaled delta and is clamped to 0.15–0.85 of the width and
                // of the height ratio. For example, loc.x 0.5 with a scaled dx of 0.5 would reach
                // 0.0, so it stops at 0.15.
                if (loc.x - dx > 0.85) {
                    loc.x = 0.85f;
                } else if (loc.x - dx < 0.15) {
                    loc.x = 0.15f;
                } else {
                    loc.x = (float) (loc.x - dx);
                }
                if (loc.y - dy > 0.85 * sourceSize.height) {
                    loc.y = (float) (0.85 * sourceSize.height);
                } else if (loc.y - dy < 0.15 * sourceSize.height) {
                    loc.y = (float) (0.15 * sourceSize.height);
                } else {
                    loc.y = (float) (loc.y - dy);
                }
                // When a framing point already existed, loc is that same object; the put also
                // stores a newly created default.
                photoFrameLocations.put(hoverCell.photo, loc);
            }
        }
    }

    @Override
    public void releaseBackground(PointF target, double canvasWidth, double canvasHeight) {
        inert = false;
        dragPrevious = dragCurrent;
        dragCurrent = target;
        if (hoverIndex >= 0) {
            if (!moving) {
                int hitIndex = cellIndexAt(target, canvasWidth, canvasHeight);
                // Releasing a cell drag over a different cell swaps the two photos and moves the
                // selection to the target, so the selection stays on the dragged photo. A release
                // in a gap or on the same cell changes nothing.
                if ((hitIndex >= 0) && (hoverIndex != hitIndex)) {
                    MosaicCell hoverCell = (MosaicCell) photoSlots.get(hoverIndex);
                    MosaicCell hitCell = (MosaicCell) photoSlots.get(hitIndex);
                    String tp = hoverCell.photo;
                    hoverCell.photo = hitCell.photo;
                    hitCell.photo = tp;
                    hoverIndex = hitIndex;
                }
            }
            // The icon is placed again because the selection may have moved to another cell.
            placeButton(canvasWidth, canvasHeight);
        }
        moving = false;
    }

    @Override
    public void relayout() {
        // Removes the selected cell's photo and rebuilds fresh cells from the remaining photos.
        // With no selection it does nothing.
        if (hoverIndex >= 0) {
            int myPhotoIndex = photos.indexOf(photoSlots.get(hoverIndex).photo);
            Set indices = new HashSet();
            indices.add(myPhotoIndex);
            removeMissingPhotos(indices);
            clearHover();
            shuffle();
        }
    }

    public int cellIndexAt(PointF target, double canvasWidth, double canvasHeight) {
        // Points are tested against the inset frames, so a point in the gap between cells returns
        // -1.
        double gap = getGap(canvasWidth, canvasHeight);
        for (int cellIndex = 0; cellIndex < photoSlots.size(); cellIndex++) {
            MosaicCell cell = (MosaicCell) photoSlots.get(cellIndex);
            BoundingBox wholeFrame = cellRect(cell, gap, canvasWidth, canvasHeight);

            if (wholeFrame.contains(target)) {
                return cellIndex;
            }
        }
        return -1;
    }

    @Override
    public void shuffle() {
        clearSelection();
        // An empty layout returns here, so shuffle cannot build a first layout. Otherwise every
        // cell is discarded and rebuilt from copyShuffled's list, with each photo splitting the
        // current largest cell, as in restorePhotos.
        if (photoSlots.size() <= 0) {
            return;
        }
        photoSlots.clear();
        List dupes = copyShuffled();
        Iterator shuffledIter = dupes.iterator();
        while (shuffledIter.hasNext()) {
            String photo = (String) shuffledIter.next();
            int index = largestIndex();
            BoundingBox cellRect = index < 0 ? new BoundingBox(0.0, 0.0, 1.0, 1.0) : splitCell(index);
            MosaicCell cell = new MosaicCell(photo, cellRect);
            photoSlots.add(cell);
        }
        sortCells();
    }

    // pairs cells and photos by their aspect-ratio rank
    public void sortCells() {
        if (photoSlots.size() <= 0) {
            return;
        }
        // Cells are sorted by the ratio of their fractional rects and photos by their bitmaps'
        // ratio, then the i-th photo goes to the i-th cell. Every cell's photo must be in
        // bitmapCache.
        Collections.sort(photoSlots, new RatioComparator(this));
        List photosInOrder = new ArrayList();
        Iterator photoIterator = photoSlots.iterator();
        while (photoIterator.hasNext()) {
            Cell cell = (Cell) photoIterator.next();
            photosInOrder.add(cell.photo);
        }
        Collections.sort(photosInOrder, new AspectComparator(this));
        for (int i = 0; i < photoSlots.size(); i++) {
            MosaicCell cell = (MosaicCell) photoSlots.get(i);
            cell.photo = (String) photosInOrder.get(i);
        }
    }
}
