/*
 * Arranges the collage's photos as cells on a hexagonal grid sized to fill one side of the canvas,
 * and handles drawing plus the touch gestures that select, move, swap and pan them. The grid is
 * columns × rows, and only coordinate pairs of equal parity are cells. growGrid enlarges it until
 * countSlots covers the photo count, and randomFreeSlot places each photo next to ones already
 * placed. pressBackground sets the drag points, which dragBackground updates and drawLayout and
 * releaseBackground read, so a press must come before its drags and release.
 */
package com.dormerex.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Collage layout that places the photos in a grid of hexagonal cells
 */
public class HexagonLayout extends Collage {
    /**
     * Set when a press lands on the move icon; drags then pan the photo inside its cell instead of
     * moving the cell.
     */
    boolean imageDragging;
    boolean dragCommitted;
    /**
     * columns bounds each cell's column coordinate (vertical, half-height steps) and rows bounds
     * its row coordinate (horizontal, 1.5-side steps); both stay 0 until the grid is grown.
     */
    int columns;
    int rows;

    /**
     * Starts with an empty 0 × 0 grid, so cellSize and getGap return 0 until photos are placed;
     * spacing 0.06 makes the gap 6 % of a side length.
     */
    public HexagonLayout(Context context) {
        super(context);
        style = "hexagon";
        spacing = 0.06;
        showIds = true;
        columns = 0;
        rows = 0;
        imageDragging = false;
        dragCommitted = false;
    }

    /**
     * Saves columns under "hxrc" and rows under "hxcc"; loadFromMap reads the same keys and keeps
     * the current value when one is missing.
     */
    @Override
    public Map toMap(Map objectMap) {
        super.toMap(objectMap);

        objectMap.put("hxrc", columns);
        objectMap.put("hxcc", rows);

        return objectMap;
    }

    /**
     * Any size change rebuilds the grid from scratch, so every photo gets a new random position.
     */
    @Override
    public void setSize(int w, int h, boolean keepOrient) {
        super.setSize(w, h, keepOrient);

        rebuildLayout();
    }

    @Override
    public void loadFromMap(Context context, Map objectMap, String collageId) {
        super.loadFromMap(context, objectMap, collageId);

        if (objectMap.containsKey("hxrc")) {
            columns = (int) objectMap.get("hxrc");
        }

        if (objectMap.containsKey("hxcc")) {
            rows = (int) objectMap.get("hxcc");
        }
    }

    /**
     * Remove all cells from the collage that contain photos in the provided index set
     *
     * @param removedPhotoIndices Set of indices indicating which photos have been removed
     */
    @Override
    public void removeMissingPhotos(Set removedPhotoIndices) {
        clearSelection();

        if (removedPhotoIndices != null && removedPhotoIndices.size() > 0 && photos != null && photos.size() > 0) {
            // Sorting lets the first and last entries stand for the smallest and largest index; if
            // either is past the end of photos, nothing is removed at all.
            ArrayList removedPhotoList = new ArrayList(removedPhotoIndices);
            Collections.sort(removedPhotoList);

            if ((int) removedPhotoList.get(0) >= photos.size() || (int) removedPhotoList.get(removedPhotoList.size() - 1) >= photos.size()) {
                return;
            }

            // Indices are turned into photo paths before anything is removed, because removing
            // from photos first would shift the indices of later entries.
            ArrayList<String> removedPhotoStrings = new ArrayList<String>();
            for (Integer index : (ArrayList<Integer>) removedPhotoList) {
                String photo = photos.get(index);
                removedPhotoStrings.add(photo);
            }

            ArrayList photoSlotsToDelete = new ArrayList();
            // Every cell holding a removed photo is dropped, and the photo's bitmap and frame
            // position are discarded as well.
            for (Cell slot : photoSlots) {
                if (removedPhotoStrings.contains(slot.photo)) {
                    photoSlotsToDelete.add(slot);
                }
            }

            photoSlots.removeAll(photoSlotsToDelete);

            photos.removeAll(removedPhotoStrings);
            for (String photo : removedPhotoStrings) {
                bitmapCache.remove(photo);
                photoFrameLocations.remove(photo);
            }
        }
    }

    /**
     * Add a set of loaded photos to the collage. Add new cells if necessary to accommodate the new photo count
     *
     * @param loadedPhotos Set containing paths of photos which have been loaded
     * @param bitmapMap Map of bitmaps that have been preloaded for use
     */
    @Override
    public void restorePhotos(Set<String> loadedPhotos, Map<String, Bitmap> bitmapMap) {
        clearSelection();

        if (loadedPhotos != null && loadedPhotos.size() > 0) {
            // With no cells left, the grid is reset so it is regrown for the current size;
            // otherwise existing cells keep their coordinates and the grid only grows.
            if (photoSlots.size() <= 0) {
                // reset the layout
                columns = 0;
                rows = 0;
            }

            // grow until we can fit all the photos
            int finalSize = photos.size() + loadedPhotos.size();
            // finalSize counts existing plus new photos, for example 5 + 3 = 8, and growGrid runs
            // until countSlots reaches at least that.
            while (countSlots() < finalSize) {
                growGrid();
            }

            // put them in
            for (String photo : loadedPhotos) {
                // Each new cell is added to photoSlots before the next call, so hasCellAt excludes
                // it and randomFreeSlot never hands out the same position twice.
                Point position = randomFreeSlot();
                HexagonCell newPhoto = new HexagonCell(photo, position.x, position.y);
                photoSlots.add(newPhoto);
            }

            // move into the data structure
            for (String photo : loadedPhotos) {
                photos.add(photo);
                bitmapCache.put(photo, bitmapMap.get(photo));
            }
        }
    }

    /**
     * @return True if the layout is narrow and tall, False if short and wide
     */
    boolean isNarrow() {
        // The threshold is 7 / (3√3) ≈ 1.347, so a 1000 × 800 layout (1.25) counts as narrow and a
        // 1200 × 800 one (1.5) does not.
        return (1.0*width / height) < (7.0/(3*Math.sqrt(3)));
    }

    /**
     * @param c1 int
     * @param c2 int
     * @param points array of coordinate pairs
     * @return Whether the point list contains the given coordinate pair
     */
    boolean containsPoint(int c1, int c2, ArrayList points) {
        for (Point point : (ArrayList<Point>) points) {
            if (point.x == c1 && point.y == c2) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param width Total layout width
     * @param height Total layout height
     * @return The side length of an individual hexagon
     */
    double cellSize(double width, double height) {
        // A narrow layout fits the grid's width, which spans 1.5 × rows + 0.5 sides; a wide one
        // fits its height, which spans (columns + 1) × √3 / 2 sides. For width 1000 and rows 2 the
        // side is 1000 / 3.5 ≈ 285.7.
        if (columns != 0 && rows != 0) {
            if (isNarrow()) {
                return 1.0*width / (1.5*rows + 0.5);
            } else {
                return 2.0*height / (Math.sqrt(3) * (columns + 1));
            }
        } else {
            return 0;
        }
    }

    /**
     * Grow the grid in the appropriate direction to accommodate more photos
     */
    void growGrid() {
        // A narrow layout adds one row, recomputes the side to fit the width, then adds columns
        // while one more would still fit the height; a wide layout mirrors this. The first call
        // jumps to 2 × 2, which countSlots rates as 2 cells. For a wide 1000 × 600 layout that
        // gives a side of 1200 / (3√3) ≈ 230.9, and a third row would need 5 × 230.9 ≈ 1155 >
        // 1000, so rows stays 2.
        if (isNarrow()) {
            if (rows == 0) {
                rows = 2;
                columns = 2;
            } else {
                rows++;
            }
            double testCellSize = cellSize(width, height);
            while (0.5 * testCellSize * Math.sqrt(3) * (columns + 2) < height) {
                columns++;
            }
        } else {
            if (columns == 0) {
                columns = 2;
                rows = 2;
            } else {
                columns++;
            }
            double testCellSize = cellSize(width, height);
            while (2.0 * testCellSize + 1.5 * rows * testCellSize < width) {
                rows++;
            }
        }
    }

    /**
     * Flip the collage orientation
     * @param newOrientation 0 to make the layout at least as wide as tall, 1 to make it at least as tall as wide
     */
    @Override
    public void setOrientation(int newOrientation) {
        clearSelection();

        // A layout that already matches the requested orientation, or a square one, is left as it
        // is; otherwise width and height swap and the grid is rebuilt, which also reshuffles the
        // photos.
        if (newOrientation == 0) {
            if (height > width) {
                int tmp = height;
                height = width;
                width = tmp;

                rebuildLayout();
            }
        } else if (newOrientation == 1) {
            if (height < width) {
                int tmp = height;
                height = width;
                width = tmp;

                rebuildLayout();
            }
        }
    }

    @Override
    public void drawLayout(Canvas canvas, double canvasWidth, double canvasHeight, boolean outputMode) {
        // Nothing is drawn while there are no cells.
        if (photoSlots.size() > 0) {
            canvas.save();

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // Shadow values are scaled against a 2400-wide canvas and multiplied by 30, so on a
            // 1200-wide canvas a shadowBlur of 1 becomes a 15 px blur.
            if (showIds && !shadowsDisabled) {
                paint.setShadowLayer((float) (shadowBlur*30*(canvasWidth/2400)), (float) (shadowOffsetX*(canvasWidth/2400)*30), (float) (shadowOffsetY*(canvasWidth/2400)*30), Color.BLACK);
            }

            final double gap = getGap(canvasWidth, canvasHeight);
            final double cellSize = cellSize(canvasWidth, canvasHeight);

            // Every clipped cell is drawn at this alpha; it drops to 0.2 while a photo is panned
            // inside its cell.
            double primaryDrawAlpha = 1.0;

            if (hoverIndex >= 0 && imageDragging && !outputMode) {
                // While the photo is being moved inside its cell, draw it unclipped and dim the other cells
                HexagonCell part = (HexagonCell) photoSlots.get(hoverIndex);
                BoundingBox bounds = part.getCellBounds(gap, cellSize, canvasWidth, canvasHeight, columns, rows);
                Bitmap bitmap = getBitmap(part.photo, outputMode);

                // This photo is drawn before the cell loop, with no clip, so its full extent shows
                // while it is being positioned; the loop then skips this cell.
                drawImage(canvas, bitmap, bounds, photoFrameLocations.get(part.photo), 1.0);

                primaryDrawAlpha = 0.2;
            }

            BoundingBox bounds = null;
            for (int i=0; i<photoSlots.size(); i++) {
                // Each cell's clip sits inside its own save/restore so it does not carry over to
                // the next cell.
                canvas.save();

                HexagonCell part = (HexagonCell) photoSlots.get(i);
                Path path = part.toPath(gap, cellSize, 0, canvasWidth, canvasHeight, columns, rows);
                canvas.clipPath(path);

                BoundingBox cellBounds = part.getCellBounds(gap, cellSize, canvasWidth, canvasHeight, columns, rows);

                Bitmap bitmap = getBitmap(part.photo, outputMode);
                if (hoverIndex != i || !imageDragging || outputMode) {
                    drawImageWithPaint(canvas, bitmap, cellBounds, photoFrameLocations.get(part.photo), primaryDrawAlpha, paint);
                }

                if (outputMode) {
                    try {
                        // In output mode each bitmap is recycled right after it is drawn; any
                        // exception from recycle is ignored.
                        bitmap.recycle();
                    } catch (Exception e) { }
                }

                // The selected cell gets a 6 px blue outline with a 2 px white line drawn over it.
                if (!outputMode && hoverIndex == i) {
                    Paint blueLine = new Paint();
                    blueLine.setColor(Color.BLUE);
                    blueLine.setStyle(Paint.Style.STROKE);
                    blueLine.setStrokeWidth(6);

                    Paint lightLine = new Paint();
                    lightLine.setColor(Color.WHITE);
                    lightLine.setStyle(Paint.Style.STROKE);
                    lightLine.setStrokeWidth(2);

                    canvas.drawPath(path, blueLine);
                    canvas.drawPath(path, lightLine);

                    // keep the selected cell's bounds for the drag preview
                    bounds = cellBounds;
                }

                canvas.restore();
            }

            canvas.restore();

            // These overlays come after the outer restore, so they are not clipped to any cell.
            if (hoverIndex >= 0 && !outputMode) {
                final HexagonCell part = (HexagonCell) photoSlots.get(hoverIndex);

                // inert is true while a drag is in progress; without image panning, that drag is
                // moving the selected cell, so grid positions are shown as drop targets and the
                // photo follows the finger at 0.7 alpha, offset by the distance from dragStart.
                if (inert && !imageDragging) {
                    // Outline every valid cell position of the grid
                    for (int c=0; c<columns; c++) {
                        for (int r=0; r<rows; r++) {
                            boolean cond1 = c % 2 == 0;
                            boolean cond2 = r % 2 == 0;

                            // Only pairs whose coordinates are both even or both odd are cells,
                            // the same rule isValidPosition applies.
                            if (cond1 && cond2 || (!cond1 && !cond2)) {
                                HexagonCell tmpPart = new HexagonCell(null, c, r);
                                Path otherPath = tmpPart.toPath(gap, cellSize, 0, canvasWidth, canvasHeight, columns, rows);

                                Paint darkLine = new Paint();
                                darkLine.setColor(Color.DKGRAY);
                                darkLine.setStyle(Paint.Style.STROKE);
                                darkLine.setStrokeWidth(6);

                                Paint lightLine = new Paint();
                                lightLine.setColor(Color.WHITE);
                                lightLine.setStyle(Paint.Style.STROKE);
                                lightLine.setStrokeWidth(2);

                                canvas.drawPath(otherPath, darkLine);
                                canvas.drawPath(otherPath, lightLine);
                            }
                        }
                    }

                    bounds = new BoundingBox(bounds.left + (dragCurrent.x - dragStart.x), bounds.top + (dragCurrent.y - dragStart.y), bounds.width, bounds.height);
                    Bitmap bitmap = getBitmap(part.photo, outputMode);

                    drawImageWithPaint(canvas, bitmap, bounds, photoFrameLocations.get(part.photo), 0.7, paint);
                } else {
                    // Otherwise the move icon is drawn at initialPosition, shifted by the drag
                    // only while the photo is being panned.
                    PointF position = new PointF(initialPosition.x, initialPosition.y);

                    if (inert && imageDragging) {
                        position.x += (dragCurrent.x - dragStart.x);
                        position.y += (dragCurrent.y - dragStart.y);
                    }

                    // Draw the move icon
                    canvas.drawBitmap(moveIcon, position.x, position.y, null);
                }
            }
        }
    }

    /**
     * @param c1 int
     * @param c2 int
     * @return True if there exists some photo slot in the collage with positional parameters (c1, c2), else False
     */
    boolean hasCellAt(int c1, int c2) {
        for (Cell cell : photoSlots) {
            if (((HexagonCell) cell).column == c1 && ((HexagonCell) cell).row == c2) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param width Layout width
     * @param height Layout height
     * @return The cell inter-gap size in pixels
     */
    double getGap(double width, double height) {
        // For a 200 px side and spacing 0.06 the gap is 12 px, and HexagonCell insets every edge
        // by this amount.
        return cellSize(width, height) * spacing;
    }

    /**
     * Produce a default hex cell
     * @return A new HexagonCell
     */
    @Override
    public Cell createPhotoSlot() {
        return new HexagonCell();
    }

    /**
     * @param c1 int Coordinate
     * @param c2 int Coordinate
     * @return All coordinate pairs that create valid (non-overlapping) neighbors of the given coordinate pair
     */
    ArrayList getNeighbors(int c1, int c2) {
        // Two column steps make one full hexagon height, so (±2, 0) lies directly above or below,
        // and the four (±1, ±1) offsets are the diagonal neighbours. Only positions that are in
        // bounds, of equal parity and unoccupied are returned.
        ArrayList result = new ArrayList();

        // upper left
        if (isValidPosition(c1 - 1, c2 - 1) && !hasCellAt(c1 - 1, c2 - 1) && !containsPoint(c1 - 1, c2 - 1, result)) {
            result.add(new Point(c1 - 1, c2 - 1));
        }

        // above
        if (isValidPosition(c1 - 2, c2) && !hasCellAt(c1 - 2, c2) && !containsPoint(c1 - 2, c2, result)) {
            result.add(new Point(c1 - 2, c2));
        }

        // upper right
        if (isValidPosition(c1 - 1, c2 + 1) && !hasCellAt(c1 - 1, c2 + 1) && !containsPoint(c1 - 1, c2 + 1, result)) {
            result.add(new Point(c1 - 1, c2 + 1));
        }

        // lower right
        if (isValidPosition(c1 + 1, c2 + 1) && !hasCellAt(c1 + 1, c2 + 1) && !containsPoint(c1 + 1, c2 + 1, result)) {
            result.add(new Point(c1 + 1, c2 + 1));
        }

        // below
        if (isValidPosition(c1 + 2, c2) && !hasCellAt(c1 + 2, c2) && !containsPoint(c1 + 2, c2, result)) {
            result.add(new Point(c1 + 2, c2));
        }

        // lower left
        if (isValidPosition(c1 + 1, c2 - 1) && !hasCellAt(c1 + 1, c2 - 1) && !containsPoint(c1 + 1, c2 - 1, result)) {
            result.add(new Point(c1 + 1, c2 - 1));
        }

        return result;
    }

    public void updateButtonPosition(double width, double height) {
        if (hoverIndex >= 0) {
            double cellSize = cellSize(width, height);

            // Vertices 0 and 3 are opposite corners of the full hexagon, top-left and
            // bottom-right, so their midpoint is its centre.
            HexagonCell part = (HexagonCell)photoSlots.get(hoverIndex);
            ArrayList<PointF> vertices = part.getHexVertices(cellSize, width, height, columns, rows);

            final PointF leftVertex = vertices.get(0);
            final PointF rightVertex = vertices.get(3);
            PointF midpoint = new PointF((leftVertex.x + rightVertex.x) / 2, (leftVertex.y + rightVertex.y) / 2);

            // Guess a good place to put the reticle, try the right side
            if (midpoint.x < width - 120) {
                initialPosition = new PointF((float) (midpoint.x + 60), (float) (midpoint.y - moveIcon.getHeight() / 2.0));
            } else if (midpoint.y < height - 160) {
                initialPosition = new PointF((float) (midpoint.x - moveIcon.getWidth() / 2.0), (float) (midpoint.y + 60));
            } else {
                initialPosition = new PointF((float) (midpoint.x - 60 - moveIcon.getWidth()), (float) (midpoint.y - moveIcon.getHeight() / 2.0));
            }
        }
    }

    /**
     * @param c1 Coordinate
     * @param c2 Coordinate
     * @return Whether the given coordinate pair represents a valid position (non-overlapping) for a hex cell in the current collage
     */
    boolean isValidPosition(int c1, int c2) {
        // In a large enough grid, (1, 3) and (2, 0) are valid, while (1, 2) is not, because the
        // column and row must share parity.
        if (c1 < 0 || c1 >= columns || c2 < 0 || c2 >= rows) {
            return false;
        } else {
            boolean cond1 = c1 % 2 == 0;
            boolean cond2 = c2 % 2 == 0;

            if ((cond1 && cond2) || (!cond1 && !cond2)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void pressBackground(PointF location, double width, double height) {
        // All three drag points start at the press, so later drags measure their offsets from
        // here.
        dragStart = new PointF(location.x, location.y);
        dragPrevious = new PointF(location.x, location.y);
        dragCurrent = new PointF(location.x, location.y);
        imageDragging = false;
        dragCommitted = false;

        if (hoverIndex >= 0) {
            // A press on the selected cell's move icon starts panning its photo and keeps the
            // selection.
            BoundingBox moveButton = new BoundingBox(initialPosition.x, initialPosition.y, moveIcon.getWidth(), moveIcon.getHeight());

            if (moveButton.contains(dragStart)) {
                imageDragging = true;
                dragCommitted = false;
            }
        }

        // Any other press clears the current selection and selects the cell under the finger, if
        // any; a press in a gap between cells leaves nothing selected.
        if (!imageDragging) {
            clearHover();

            int index = findCellAt(location, width, height);
            if (index >= 0) {
                deselect();
                hoverIndex = index;

                updateButtonPosition(width, height);
            }
        }
    }

    @Override
    public void dragBackground(PointF newLocation, double width, double height) {
        // inert stays true until release, which is how drawLayout tells that a drag is in
        // progress.
        inert = true;
        dragPrevious = dragCurrent;
        dragCurrent = newLocation;
        if (hoverIndex >= 0) {
            double gap = getGap(width, height);
            double cellSize = cellSize(width, height);

            HexagonCell part = (HexagonCell)photoSlots.get(hoverIndex);
            BoundingBox cellBounds = part.getBounds(cellSize, width, height, columns, rows);

            // The panning box is the full hexagon's bounding box shrunk by the gap on each side.
            double boundWidth = cellBounds.width - 2*gap;
            double boundHeight = cellBounds.height - 2*gap;

            if (imageDragging) {
                // Only half the finger movement is applied, and it is then scaled by how the size
                // returned by fitSize compares to the box.
                double xAdjust = 0.5 * (dragCurrent.x - dragPrevious.x);
                double yAdjust = 0.5 * (dragCurrent.y - dragPrevious.y);

                PointF previousPosition = photoFrameLocations.get(part.photo);
                Bitmap bitmap = bitmapCache.get(part.photo);
                // Frame positions are measured in photo widths: a photo with no stored position
                // starts centred at (0.5, 0.5 × height / width).
                PointF photoPosition = (previousPosition == null) ? new PointF(0.5f, 0.5f * (bitmap.getHeight() * 1.0f / bitmap.getWidth())) : previousPosition;
                Size resultSize = fitSize(bitmap, photoPosition, new Size(boundWidth, boundHeight));
                Size adjustedSize = new Size(1.0, ((1.0*bitmap.getHeight()) / bitmap.getWidth()));
                xAdjust *= (resultSize.width / boundWidth);
                yAdjust *= (resultSize.height / boundHeight);

                // Subtracting the movement makes the photo follow the finger. x is clamped to
                // 0.15–0.85 and y to the same fractions of height / width, so for a 3000 × 2000
                // photo y stays within 0.10–0.57.
                if ((photoPosition.x - xAdjust) > 0.85) {
                    photoPosition.x = 0.85f;
                } else if ((photoPosition.x - xAdjust) < 0.15) {
                    photoPosition.x = 0.15f;
                } else {
                    photoPosition.x -= xAdjust;
                }

                if ((photoPosition.y - yAdjust) > (0.85 * adjustedSize.height)) {
                    photoPosition.y = (float) (0.85 * adjustedSize.height);
                } else if ((photoPosition.y - yAdjust) < (0.15 * adjustedSize.height)) {
                    photoPosition.y = (float) (0.15 * adjustedSize.height);
                } else {
                    photoPosition.y -= yAdjust;
                }

                // The updated point is stored back so drawLayout uses it on the next frame.
                photoFrameLocations.put(part.photo, photoPosition);
            }
        }
    }

    @Override
    public void releaseBackground(PointF location, double width, double height) {
        // Clearing inert stops drawLayout from drawing the drag preview.
        inert = false;
        dragPrevious = dragCurrent;
        dragCurrent = location;

        if (hoverIndex >= 0) {
            if (!imageDragging) {
                int index = findCellAt(location, width, height);

                // Dropping on another cell swaps only the photo paths; both cells keep their
                // positions, and the selection follows the photo to the drop cell.
                if (index >= 0 && hoverIndex != index) {
                    HexagonCell photo1 = (HexagonCell)photoSlots.get(hoverIndex);
                    HexagonCell photo2 = (HexagonCell)photoSlots.get(index);
                    String tmp1 = photo1.photo;
                    photo1.photo = photo2.photo;
                    photo2.photo = tmp1;

                    hoverIndex = index;
                } else if (index < 0) {
                    double gap = getGap(width, height);
                    double cellSize = cellSize(width, height);

                    for (int c=0; c<columns; c++) {
                        for (int r=0; r<rows; r++) {
                            boolean cond1 = c % 2 == 0;
                            boolean cond2 = r % 2 == 0;

                            if ((cond1 && cond2 || (!cond1 && !cond2)) && !hasCellAt(c, r)) {
                                HexagonCell tmpPart = new HexagonCell(null, c, r);

                                if (tmpPart.containsPoint(gap, cellSize, width, height, columns, rows, location)) {
                                    HexagonCell photo1 = (HexagonCell)photoSlots.get(hoverIndex);
                                    photo1.column = c;
                                    photo1.row = r;
                                }
                            }
                        }
                    }
                }
            }

            // The icon is repositioned because the selected cell may have moved.
            updateButtonPosition(width, height);
        }

        imageDragging = false;
        dragCommitted = false;
    }

    @Override
    public void relayout() {
        // Deletes the selected photo from the collage; its index is read before
        // removeMissingPhotos clears the selection.
        if (hoverIndex >= 0) {
            HexagonCell part = (HexagonCell)photoSlots.get(hoverIndex);
            int photoIndex = photos.indexOf(part.photo);
            Set removedIndices = new HashSet();
            removedIndices.add(photoIndex);

            removeMissingPhotos(removedIndices);

            clearHover();
        }
    }

    /**
     * Returns the index of the first cell whose inset hexagon contains the point, or -1, so points
     * in gaps never hit a cell.
     */
    public int findCellAt(PointF location, double width, double height) {
        double gap = getGap(width, height);
        double cellSize = cellSize(width, height);
        for (int i=0; i<photoSlots.size(); i++) {
            HexagonCell part = (HexagonCell) photoSlots.get(i);

            if (part.containsPoint(gap, cellSize, width, height, columns, rows, location)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void shuffle() {
        clearSelection();

        // Unlike rebuildLayout, this keeps the current columns and rows and only grows them if
        // needed, then refills the cells in the order copyShuffled returns.
        if (photoSlots.size() > 0) {
            photoSlots.clear();
            int finalSize = photos.size();
            while (countSlots() < finalSize) {
                growGrid();
            }

            for (String photo : copyShuffled()) {
                Point position = randomFreeSlot();
                HexagonCell newPhoto = new HexagonCell(photo, position.x, position.y);
                photoSlots.add(newPhoto);
            }
        }
    }

    /**
     * @return number of "real" cells in the collage grid
     */
    int countSlots() {
        // Row r holds the columns that share its parity: (columns + 1) / 2 for even r and columns
        // / 2 for odd r. With 5 columns and 3 rows that gives 3 + 2 + 3 = 8 cells.
        int count = 0;
        if (columns == 0 || rows == 0) {
            return 0;
        }
        for (int r=0; r<rows; r++) {
            if (r % 2 == 0) {
                count += (columns + 1) / 2;
            } else {
                count += columns / 2;
            }
        }
        return count;
    }

    /**
     * @return A valid layout position that does not contain a photo: any grid position if the collage is empty,
     * else a free neighbor of an existing cell
     */
    Point randomFreeSlot() {
        boolean mustGrow = photoSlots.size() <= 0;
        Random rand = new Random();
        ArrayList newNeighbors;
        int r;
        int c;
        // For an empty collage it picks a random column and a row of the same parity; with 6
        // columns and 4 rows, column 3 gets row 1 or row 3. When rows is odd, the last row is
        // never chosen here.
        if (mustGrow) {
            c = rand.nextInt(columns);
            if (c % 2 == 0) {
                r = rand.nextInt(rows / 2) * 2;
            } else {
                r = rand.nextInt(rows / 2) * 2 + 1;
            }

            return new Point(c, r);
        } else {
            newNeighbors = new ArrayList();

            // Later slots are picked among free neighbours of every placed cell, so the cells form
            // one connected group; a position next to several cells appears once per cell and is
            // more likely to be chosen.
            for (Cell part : photoSlots) {
                newNeighbors.addAll(getNeighbors(((HexagonCell) part).column, ((HexagonCell) part).row));
            }

            // Random.nextInt needs a positive bound, so this relies on at least one placed cell
            // having a free neighbour.
            return (Point)newNeighbors.get(rand.nextInt(newNeighbors.size()));
        }
    }

    /**
     * Reset the grid, grow it until all photos fit and place the photos at random free positions.
     */
    public void rebuildLayout() {
        // Starting from 0 × 0 sizes the grid for the current width and height; with no photos the
        // grid stays empty and nothing is placed.
        rows = 0;
        columns = 0;

        photoSlots.clear();
        int finalSize = photos.size();
        while (countSlots() < finalSize) {
            growGrid();
        }

        for (String photo : copyShuffled()) {
            Point position = randomFreeSlot();
            HexagonCell newPhoto = new HexagonCell(photo, position.x, position.y);
            photoSlots.add(newPhoto);
        }
    }
}
