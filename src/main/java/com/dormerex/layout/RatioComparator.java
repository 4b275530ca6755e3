package com.dormerex.layout;

import java.util.Comparator;

/**
 * Orders cells by width/height of their rect, ascending.
 */
class RatioComparator implements Comparator {
    final MosaicLayout owner;

    RatioComparator(MosaicLayout inputLayout) {
        owner = inputLayout;
    }

    /**
     * Unboxed comparison; NaN ratios compare as equal.
     */
    public int compareCells(Cell finalInput, Cell mineBlank) {
        Double first = ((MosaicCell) finalInput).aspectRatio();
        Double second = ((MosaicCell) mineBlank).aspectRatio();
        if (first > second) {
            return 1;
        } else if (first < second) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object paramObject1, Object paramObject2) {
        return compareCells((Cell) paramObject1, (Cell) paramObject2);
    }
}
