/*
 * Orders photo ids by the width-to-height ratio of their bitmaps in the owning layout's
 * bitmapCache, smallest ratio first, so sortCells can rank photos the same way it ranks cells.
 * Every id compared needs a cached bitmap.
 */
package com.dormerex.layout;

import android.graphics.Bitmap;

import java.util.Comparator;

class AspectComparator implements Comparator {
    final MosaicLayout owner;

    AspectComparator(MosaicLayout inputLayout) {
        owner = inputLayout;
    }

    public int compareByAspect(String a, String b) {
        Bitmap bitmap = owner.bitmapCache.get(a);
        Double first = bitmap.getWidth() * 1.0 / ((double) bitmap.getHeight());
        bitmap = owner.bitmapCache.get(b);
        Double second = bitmap.getWidth() * 1.0 / ((double) bitmap.getHeight());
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
        return compareByAspect((String) a, (String) b);
    }
}
