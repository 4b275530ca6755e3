/*
 * Orders photo names by the width-to-height ratio of their bitmaps in the owning collage's
 * bitmapCache, lowest ratio first; sortCells uses it to pair photos with cells.
 */
package com.dormerex.layout;

import android.graphics.Bitmap;

import java.util.Comparator;

class ZigMosaicAspectComparator implements Comparator<String> {

    final ZigMosaicCollage owner;

    ZigMosaicAspectComparator(ZigMosaicCollage o) {
        owner = o;
    }

    public int compareAspect(String ima, String imb) {
        Bitmap bmpA = owner.bitmapCache.get(ima);
        // Multiplying by 1.0 forces floating-point division, so a 300x400 bitmap gives 0.75 rather
        // than 0.
        double aspecta = 1.0 * bmpA.getWidth() / bmpA.getHeight(),
                aspectb = 1.0 * owner.bitmapCache.get(imb).getWidth() / owner.bitmapCache.get(imb).getHeight();
        return aspecta > aspectb ? 1 : (aspecta < aspectb ? -1 : 0);
    }

    @Override
    public int compare(String ima, String imb) {
        return compareAspect(ima, imb);
    }
}
