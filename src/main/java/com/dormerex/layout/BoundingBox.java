/*
 * Axis-aligned rectangle held as a double origin and size, convertible to Rect or RectF, with a
 * point hit test.
 */
package com.dormerex.layout;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class BoundingBox {
    public double left,top,width, height;

    public BoundingBox(double left, double top, double width, double height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public Rect toRect() {
        // Each cast truncates toward zero, so left 10.7 with width 5.6 becomes left 10 and right
        // 16.
        return new Rect((int) left, (int) top, (int) (left + width), (int) (top + height));
    }

    public boolean contains(PointF p) {
        // Comparisons are strict, so a point exactly on an edge counts as outside.
        return p.x > left && p.y > top && p.x < left + width && p.y < top + height;
    }

    public RectF toRectF() {
        return new RectF((float) left, (float) top, (float) (left + width), (float)(top + height));
    }
}
