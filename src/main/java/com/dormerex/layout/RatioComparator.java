/*
 * Orders cells by aspectRatio, the width over height of their fractional rects, smallest first.
 * sortCells uses it to rank cells, while AspectComparator ranks photos.
 */
package com.dormerex.layout;

import java.util.Comparator;

class RatioComparator implements Comparator {
    final MosaicLayout owner;

    RatioComparator(MosaicLayout inputLayout) {
        owner = inputLayout;
    }

    public int compareCells(Cell a, Cell b) {
        Double first = ((MosaicCell) a).aspectRatio();
        Double second = ((MosaicCell) b).aspectRatio();
        if (first > second) {
            return 1;
        } else if (first < second) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object a, Object b) {
        return compareCells((Cell) a, (Cell) b);
    }
}
