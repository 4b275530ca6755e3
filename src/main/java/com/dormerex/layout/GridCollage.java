/*
 * Lays photos out on an Android canvas as a grid of equal cells, rows by columns, and handles
 * touch editing of it. Each cell's rectangle comes from one formula, which drawLayout,
 * positionOverlay, cellIndexAt and dragBackground each recompute: the gap is spacing times the
 * smaller of width/columns and height/rows, and the cells share what is left. Slot i in photoSlots
 * sits at row i / columns and column i % columns. A touch calls pressBackground, then
 * dragBackground, then releaseBackground. Press selects a cell, or starts panning if it lands on
 * the move icon; drag pans that photo; release swaps two cells.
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
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class GridCollage extends Collage {

  /**
   * When rows or columns is zero the layout is empty, and drawLayout draws nothing.
   */
  int rows;
  int columns;
  /**
   * Set by pressBackground when the touch lands on the move icon and cleared on release; while
   * set, drags move the photo inside its cell instead of moving the cell.
   */
  boolean panning;

  public GridCollage(Context context) {
    super(context);

    style = "grid";
    showIds = false;

    // The gap is a fraction of the smaller cell dimension: a 1000x600 canvas with 2 rows and 3
    // columns gives min(333, 300) * 0.04 = 12.
    spacing = 0.04;

    rows = 0;
    columns = 0;

    panning = false;
  }


  @Override
  public Map toMap(Map map) {
    // Rows and columns are written after the base collage's entries, under the keys loadFromMap
    // reads back.
    super.toMap(map);
    map.put("grc", rows);
    map.put("gcc", columns);
    return map;
  }


  @Override
  public void loadFromMap(Context context, Map s, String collageId) {
    super.loadFromMap(context, s, collageId);
    if (s.containsKey("grc")) {
      // A missing key keeps the current value; a stored value that is not an Integer makes the
      // cast throw.
      rows = (Integer) s.get("grc");
    }

    if (s.containsKey("gcc")) {
      columns = (Integer) s.get("gcc");
    }
  }

  /**
   * Here missing holds indices into photos. Each slot showing a removed photo gets a remaining
   * photo, taken in turn from a random start; if no photo remains, the grid becomes 0x0. Removed
   * photos also leave the bitmap cache and photoFrameLocations.
   */
  @Override
  public void removeMissingPhotos(Set missing) {
    clearSelection();
    if (missing != null && missing.size() > 0) {
      if (photos == null || photos.size() <= 0) {
        return;
      }

      // Sorting puts the smallest index first and the largest last.
      ArrayList<Integer> miss = new ArrayList<Integer>(missing);
      Collections.sort(miss);

      // Ignore the request if any index lies outside the photo list
      if (miss.get(0) >= photos.size() || miss.get(miss.size() - 1) >= photos.size()) {
        return;
      }

      // Indices become photo names because slots store names.
      ArrayList<String> m = new ArrayList<String>();
      for (Integer i : miss) {
        m.add(photos.get(i));
      }

      ArrayList<String> p = new ArrayList<String>();
      for (String s : photos) {
        if (!m.contains(s)) {
          p.add(s);
        }
      }

      if (p.size() > 0) {
        Random r = new Random();
        int next = r.nextInt(p.size());
        for (int i = 0; i < photoSlots.size(); i++) {
          if (!m.contains(photoSlots.get(i).photo)) {
            continue;
          }
          // With 3 remaining photos and next = 2, the replaced slots get p[2], p[0], p[1], p[2]
          // and so on.
          GridItem slot = new GridItem(p.get((next % (p.size()))));
          photoSlots.set(i, slot);
          next++;
        }
      } else {

        rows = 0;
        columns = 0;
        photoSlots.clear();
      }

      photos.removeAll(m);
      for (String s : m) {
        bitmapCache.remove(s);
        photoFrameLocations.remove(s);
      }
    }
  }

  /**
   * Grows the grid until rows*columns holds the new photo count. Restored photos then go into
   * slots that repeat an earlier photo, so they replace duplicates and no unique photo.
   */
  @Override
  public void restorePhotos(Set<String> restored, Map<String, Bitmap> photoData) {
    clearSelection();
    if (restored != null && restored.size() > 0) {
      int numPhotos = photos.size() + restored.size();
      if (rows * columns < numPhotos) {
        // Grow the grid alternately by rows and columns until every photo fits
        boolean addRow = (columns > rows || (columns == rows && height > width));
        while (rows * columns < numPhotos) {
          if (addRow) {
            rows++;
            addRow = false;
          } else {
            columns++;
            addRow = true;
          }
        }
      }
      ArrayList<String> p = new ArrayList<String>();
      for (String photo : restored) {
        p.add(photo);
      }

      // No existing photos: fill every slot with the restored ones
      if (rows * columns > photoSlots.size() && photos.size() <= 0) {
        for (int i = 0; i < rows * columns; i++) {
          GridItem slot = new GridItem(p.get(i % p.size()));
          photoSlots.add(slot);
        }
      } else {
        // Add the missing slots, filled with the existing photos
        if (rows * columns > photoSlots.size() && photos.size() > 0) {
          int max = photoSlots.size();
          for (int i = 0; i < rows * columns - max; i++) {
            GridItem slot = new GridItem(photos.get((i % (photos.size()))));
            photoSlots.add(slot);
          }
        }

        // This is the number of cells per photo, rounded down: 9 cells for 4 photos gives 2.
        int skip = (rows * columns) / numPhotos;
        ArrayList<Integer> empty = new ArrayList<Integer>();

        // Collect the slots that repeat an earlier photo
        Set<String> used = new HashSet<String>();
        for (int i = 0; i < photoSlots.size(); i++) {
          if (used.contains(photoSlots.get(i).photo)) {
            empty.add(i);
          } else {
            used.add(photoSlots.get(i).photo);
          }
        }

        // Spread the restored photos over the repeated slots
        skip = empty.size() / (restored.size() * skip);
        // Each restored photo fills (rows*columns)/numPhotos slots, at every skip-th repeated
        // slot; with 6 repeated slots, 2 restored photos and 1 cell each, skip = 6 / 2 = 3, so
        // empty[0] and empty[3] are used.
        for (int i = 0; i < restored.size() * ((rows * columns) / numPhotos); i++) {
          GridItem slot = new GridItem(p.get(i % p.size()));
          photoSlots.set(empty.get(i * skip), slot);
        }
      }


      // Restored photos join the list and cache only now, so photos.size() above counted only the
      // existing photos.
      for (String str : restored) {
        photos.add(str);
        bitmapCache.put(str, photoData.get(str));
      }
    }
  }

  /**
   * Places the move icon next to the centre of the hovered cell: 60 px to the right when 120 px
   * remain, otherwise 60 px below when 160 px remain, otherwise on the left. It uses the same cell
   * geometry as drawLayout for the given size.
   */
  public void positionOverlay(double width, double height) {
    if (hoverIndex >= 0) {
      double paddingW = width / columns;
      double paddingH = height / rows;

      double padding;
      if (paddingW < paddingH) {
        padding = paddingW * spacing;
      } else {
        padding = paddingH * spacing;
      }

      double boxw = (width - (columns + 1) * padding) / columns;
      double boxh = (height - (rows + 1) * padding) / rows;
      int col = hoverIndex % columns;
      int row = hoverIndex / columns;

      BoundingBox box = new BoundingBox((col + 1) * padding + col * boxw, (row + 1) * padding + row * boxh, boxw, boxh);

      PointF pt = new PointF((float) (box.left + box.width / 2), (float) (box.top + box.height / 2));

      if (pt.x < width - 120) {
        initialPosition = new PointF(pt.x + 60, (float) (pt.y - moveIcon.getHeight() / 2.0));
      } else if (pt.y < height - 160) {
        initialPosition = new PointF((float) (pt.x - moveIcon.getWidth() / 2.0), pt.y + 60);
      } else {
        initialPosition = new PointF(pt.x - 60 - moveIcon.getWidth(), (float) (pt.y - moveIcon.getHeight() / 2.0));
      }
    }
  }

  /**
   * Orientation 0 makes the canvas landscape and 1 makes it portrait. When the canvas turns, width
   * with height and rows with columns swap together, so the grid turns with it.
   */
  @Override
  public void setOrientation(int orientation) {
    clearSelection();

    if (orientation == 0) {
      if (height > width) {
        int tmp = height;
        height = width;
        width = tmp;

        tmp = rows;
        rows = columns;
        columns = tmp;
      }
    } else if (orientation == 1) {
      if (height < width) {
        int tmp = height;
        height = width;
        width = tmp;

        tmp = rows;
        rows = columns;
        columns = tmp;
      }
    }
  }

  /**
   * A 0-row or 0-column grid returns early, which also avoids division by zero below.
   */
  @Override
  public void drawLayout(Canvas canvas, double canvasWidth, double canvasHeight, boolean isFull) {
    if (rows == 0 || columns == 0) {
      return;
    }


    // The canvas state is restored before the move icon and the dragged copy are drawn.
    canvas.save();

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
    paint.setDither(true);

    if (showIds && !shadowsDisabled) {
      // Shadow size scales with canvas width against 2400, so a 1200-wide canvas gets half the
      // shadow.
      paint.setShadowLayer((float) (shadowBlur * 30 * (canvasWidth / 2400.0)),
              (float) (shadowOffsetX * (canvasWidth / 2400.0) * 30),
              (float) (shadowOffsetY * (canvasWidth / 2400.0) * 30), Color.BLACK);
    }

    double paddingW = canvasWidth / columns;
    double paddingH = canvasHeight / rows;

    double padding;
    if (paddingW < paddingH) {
      padding = paddingW * spacing;
    } else {
      padding = paddingH * spacing;
    }

    double boxw = (canvasWidth - (columns + 1) * padding) / columns;
    double boxh = (canvasHeight - (rows + 1) * padding) / rows;

    BoundingBox cellbox;
    BoundingBox highlight = null;


    double shrink = 1;
    // In preview, while panning, the hovered photo is drawn first without shrink and the loop
    // skips its cell; the other cells get shrink 0.2.
    if (hoverIndex >= 0 && panning && !isFull) {
      shrink = 0.2;
      int col = hoverIndex % columns;
      int row = hoverIndex / columns;

      cellbox = new BoundingBox((col + 1) * padding + col * boxw, (row + 1) * padding + row * boxh, boxw, boxh);
      Bitmap pic = getBitmap(photoSlots.get(hoverIndex).photo, isFull);

      drawImage(canvas, pic, cellbox, photoFrameLocations.get(photoSlots.get(hoverIndex).photo), 1);
    }

    for (int y = 0; y < rows; y++) {
      for (int x1 = 0; x1 < columns; x1++) {

        BoundingBox rect = new BoundingBox((x1 + 1) * padding + x1 * boxw,
                (y + 1) * padding + y * boxh,
                boxw,
                boxh);

        Bitmap bitmap = getBitmap(photoSlots.get(y * columns + x1).photo, isFull);
        // The hovered cell is drawn here unless its photo is being panned in preview.
        if (hoverIndex != y * columns + x1 || !panning || isFull) {
          drawImageWithPaint(canvas, bitmap, rect, photoFrameLocations.get(photoSlots.get(y * columns + x1).photo), shrink, paint);
        }

        // Full-size bitmaps are freed right after drawing; recycle errors are ignored.
        if (isFull) {
          try {
            bitmap.recycle();
          } catch (Exception ex) {
          }
        }

        // The highlighted rectangle is kept for the dragged copy drawn after the grid.
        if (!isFull && hoverIndex == y * columns + x1) {
          Paint p1 = new Paint();
          p1.setColor(Color.BLUE);
          p1.setStyle(Paint.Style.STROKE);
          p1.setStrokeWidth(2);

          Paint p2 = new Paint();
          p2.setColor(Color.WHITE);
          p2.setStyle(Paint.Style.STROKE);
          p2.setStrokeWidth(2);

          canvas.drawRect(rect.toRectF(), p1);
          // The white outline sits 2 px inside the blue one, so the border shows on both light and
          // dark photos.
          canvas.drawRect(new BoundingBox(rect.left + 2, rect.top + 2, rect.width - 4, rect.height - 4).toRectF(), p2);

          highlight = rect;
        }
      }
    }
    canvas.restore();

    // Only in preview. The move icon shows unless a cell is being dragged, and while panning it
    // follows the finger. A cell being dragged instead shows as a copy with shrink 0.7 that
    // follows the finger.
    if (hoverIndex >= 0) {
      if (!isFull) {
        if (!inert || panning) {
          PointF pos = new PointF(initialPosition.x, initialPosition.y);
          if (inert && panning) {
            pos.x += dragCurrent.x - dragStart.x;
            pos.y += dragCurrent.y - dragStart.y;
          }

          canvas.drawBitmap(moveIcon, pos.x, pos.y, null);
        } else if (inert && !panning) {
          BoundingBox cola = new BoundingBox(highlight.left + (dragCurrent.x - dragStart.x),
                  highlight.top + (dragCurrent.y - dragStart.y),
                  highlight.width, highlight.height);
          drawImageWithPaint(canvas, getBitmap(photoSlots.get(hoverIndex).photo, isFull), cola, photoFrameLocations.get(photoSlots.get(hoverIndex).photo), 0.7, paint);
        }
      }
    }
  }

  @Override
  public Cell createPhotoSlot() {
    return new GridItem();
  }

  /**
   * Records the drag start. A touch inside the move icon of the hovered cell starts panning. Any
   * other touch clears the hover, then selects the cell under it, if any, and moves the icon
   * there.
   */
  @Override
  public void pressBackground(PointF pos, double canvasWidth, double canvasHeight) {
    dragStart = new PointF(pos.x, pos.y);
    dragPrevious = new PointF(pos.x, pos.y);
    dragCurrent = new PointF(pos.x, pos.y);

    panning = false;

    if (hoverIndex >= 0) {
      BoundingBox r = new BoundingBox(initialPosition.x,
              initialPosition.y,
              moveIcon.getWidth(),
              moveIcon.getHeight());
      if (r.contains(dragStart)) {
        panning = true;
      }
    }

    if (!panning) {
      clearHover();

      int rectIndex = cellIndexAt(pos, canvasWidth, canvasHeight);

      if (rectIndex >= 0) {
        deselect();
        hoverIndex = rectIndex;

        positionOverlay(canvasWidth, canvasHeight);
      }
    }

  }

  /**
   * Setting inert tells drawLayout a drag is under way, so it draws the moving icon or the dragged
   * copy.
   */
  @Override
  public void dragBackground(PointF pos, double canvasWidth, double canvasHeight) {
    inert = true;

    dragPrevious = dragCurrent;
    dragCurrent = pos;

    if (hoverIndex >= 0) {
      double paddingW = canvasWidth / columns;
      double paddingH = canvasHeight / rows;

      double padding;
      if (paddingW < paddingH) {
        padding = paddingW * spacing;
      } else {
        padding = paddingH * spacing;
      }

      double boxw = (canvasWidth - (columns + 1) * padding) / columns;
      double boxh = (canvasHeight - (rows + 1) * padding) / rows;

      if (panning) {

        // Half of the finger movement, scaled by the fitted image size over the cell size, moves
        // the photo's frame location the opposite way.
        double shiftX = (dragCurrent.x - dragPrevious.x)*0.5;
        double shiftY = (dragCurrent.y - dragPrevious.y)*0.5;

        PointF wrel = photoFrameLocations.get(photoSlots.get(hoverIndex).photo);


        Bitmap bitmap = bitmapCache.get(photoSlots.get(hoverIndex).photo);
        if (wrel == null) {
          // The default location is the image centre in width-relative units: x runs 0 to 1 and y
          // runs 0 to height/width.
          wrel = new PointF(0.5F, 0.5F * (bitmap.getHeight() * 1.0F) / bitmap.getWidth());
        }


        Size imageSize = fitSize(bitmap, wrel, new Size(boxw, boxh));
        Size relativeSize = new Size(1, bitmap.getHeight()*1.0/bitmap.getWidth());



        // Normalize the shift
        shiftX = shiftX*imageSize.width/boxw;
        shiftY = shiftY*imageSize.height/boxh;

        // Clamping keeps the centre between 15% and 85% of each relative dimension: x at 0.8 with
        // a shift of -0.1 would reach 0.9 and is held at 0.85.
        if (wrel.x - shiftX > 0.85 ) {
          wrel.x = 0.85F;
        } else if (wrel.x - shiftX < 0.15) {
          wrel.x = 0.15F;
        } else {
          wrel.x = (float) (wrel.x - shiftX);
        }

        if (wrel.y - shiftY > 0.85 * relativeSize.height) {
          wrel.y = (float) (0.85 * relativeSize.height);
        } else if (wrel.y - shiftY < 0.15 * relativeSize.height) {
          wrel.y = (float) (0.15 * relativeSize.height);
        } else {
          wrel.y = (float) (wrel.y - shiftY);
        }

        // Locations are stored per photo, so every cell showing this photo shares the new framing.
        photoFrameLocations.put(photoSlots.get(hoverIndex).photo, wrel);
      }

    }
  }

  /**
   * When a drag without panning ends on a different cell, the two photos swap and the hover moves
   * to the drop cell. Both slots get new GridItems.
   */
  @Override
  public void releaseBackground(PointF pos, double canvasWidth, double canvasHeight) {
    inert = false;

    dragPrevious = dragCurrent;
    dragCurrent = pos;

    if (hoverIndex >= 0) {
      if (!panning) {
        int rectIndex = cellIndexAt(pos, canvasWidth, canvasHeight);

        if (rectIndex >= 0) {
          if (hoverIndex != rectIndex ) {
            String p1 = photoSlots.get(hoverIndex).photo;
            String p2 = photoSlots.get(rectIndex).photo;

            GridItem cell1 = new GridItem(p2);
            GridItem cell2 = new GridItem(p1);

            photoSlots.set(hoverIndex, cell1);
            photoSlots.set(rectIndex, cell2);

            hoverIndex = rectIndex;
          }
        }
      }

      positionOverlay(canvasWidth, canvasHeight);
    }
    panning = false;
  }

  /**
   * Removes the hovered cell's photo from the collage: its name becomes its index in photos for
   * removeMissingPhotos, then every slot is reshuffled.
   */
  @Override
  public void relayout() {
    if (hoverIndex >= 0) {
      int remove = photos.indexOf(photoSlots.get(hoverIndex).photo);
      Set del = new HashSet();
      del.add(remove);
      removeMissingPhotos(del);

      clearHover();
      shuffle();
    }
  }


  /**
   * Returns the row-major index of the cell whose inside holds pos, or -1 when pos falls in a gap
   * or outside. The bounds are strict, so a point on a cell edge misses.
   */
  public int cellIndexAt(PointF pos, double canvasWidth, double canvasHeight) {
    double boxw, boxh;

    double paddingW, paddingH;

    paddingW = canvasWidth / columns;
    paddingH = canvasHeight / rows;

    double gap;
    if (paddingW < paddingH) {
      gap = paddingW * spacing;
    } else {
      gap = paddingH * spacing;
    }

    boxw = (canvasWidth - (columns + 1) * gap) / columns;
    boxh = (canvasHeight - (rows + 1) * gap) / rows;

    int y1 = -1;
    int x1 = -1;
    for (int t = 0; t < rows; t++) {
      if (pos.y > (t + 1) * gap + t * boxh && pos.y < (t + 1) * gap + (t + 1) * boxh) {
        y1 = t;
        break;
      }
    }

    for (int t = 0; t < columns; t++) {
      if (pos.x > (t + 1) * gap + t * boxw && pos.x < (t + 1) * gap + (t + 1) * boxw) {
        x1 = t;
        break;
      }
    }

    if (y1 == -1 || x1 == -1) {
      return -1;
    }

    return y1 * columns + x1;
  }

  /**
   * Fills every cell from lists returned by copyShuffled, taking a new list every photos.size()
   * cells; 3 photos in a 2x4 grid use two full lists and part of a third.
   */
  @Override
  public void shuffle() {
    if (photos.size() > 0) {
      clearSelection();
      photoSlots.clear();



      ArrayList<String> list = null;
      for (int i = 0; i < rows * columns; i++) {
        if (i % photos.size() == 0) {
          list = copyShuffled();
        }
        GridItem slot = new GridItem(list.get(i % (photos.size())));
        photoSlots.add(slot);
      }
    }
  }
}
