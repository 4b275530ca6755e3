package com.dormerex.layout;

import java.util.Comparator;

/**
 * Orders cells ascending by PolygonCell.area().
 */
class AreaComparator implements Comparator<Cell> {

    final ZigMosaicCollage owner;

    AreaComparator(ZigMosaicCollage o) {
        owner = o;
    }

    public int compareArea(Cell a, Cell b) {
        double a1 = ((PolygonCell) a).area(),
                b1 = ((PolygonCell) b).area();
        return a1 > b1 ? 1 : (a1 < b1 ? -1 : 0);
    }

    @Override
    public int compare(Cell a, Cell b) {
        return compareArea(a, b);
    }
}
