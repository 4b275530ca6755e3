/*
 * Compares cells by the aspect ratio each has as a PolygonCell, so a sort puts them from lowest
 * ratio to highest; a cell of any other type makes the cast throw.
 */
package com.dormerex.layout;

import java.util.Comparator;

/**
 * Orders cells ascending by PolygonCell.aspectRatio().
 */
class ZigMosaicRatioComparator implements Comparator<Cell> {

    final ZigMosaicCollage owner;

    ZigMosaicRatioComparator(ZigMosaicCollage o) {
        owner = o;
    }

    public int compareRatio(Cell a, Cell b) {
        double a1 = ((PolygonCell) a).aspectRatio(),
                b1 = ((PolygonCell) b).aspectRatio();
        // Ratios 1.5 and 0.75 give 1, and equal ratios give 0.
        return a1 > b1 ? 1 : (a1 < b1 ? -1 : 0);
    }

    @Override
    public int compare(Cell a, Cell b) {
        return compareRatio(a, b);
    }
}
