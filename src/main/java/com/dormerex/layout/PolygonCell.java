/*
 * Collage cell shaped as a polygon whose vertices are stored in unit coordinates, fractions of the
 * collage width and height. Drawing, hit testing and drawn bounds all go through insetPoints,
 * which converts the vertices to pixels and pulls each one inward so the cell leaves a gap to its
 * neighbours and to the canvas edge. measure reports edge lengths in pixels, which the collage
 * uses to choose cells to split and to size that gap. Saving writes the base photo entry first,
 * then the vertex list under pvs.
 */
package com.dormerex.layout;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;

import com.dormerex.util.CollageUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PolygonCell extends Cell {
    /**
     * Unit-space vertices in drawing order; ZigMosaicCollage.splitCell reads the first four and
     * replaces this list directly.
     */
    ArrayList<PointF> points;

    public PolygonCell() {

    }

    public PolygonCell(String fileName, ArrayList<PointF> pts) {
        super(fileName);
        points = pts;
    }

    /**
     * Uses unit-space bounds, so a cell spanning 0.5 by 0.25 gives 2.0 whatever the canvas size.
     */
    public double aspectRatio() {
        BoundingBox bounds = CollageUtils.boundingRect(points);
        return bounds.width / bounds.height;
    }

    /**
     * The returned path is in pixels and follows the inset vertices, so clipping to it leaves the
     * gap between cells empty.
     */
    public Path toPath(double width, double height, double currentSpacing) {
        Path p = new Path();
        ArrayList<PointF> points = insetPoints(width, height, currentSpacing);
        p.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            p.lineTo(points.get(i).x, points.get(i).y);
        }
        p.close();
        return p;
    }

    /**
     * Each edge runs from vertex i to i+1, and the last wraps back to vertex 0. Both extremes
     * start from edge 0 and use strict comparisons, so ties keep the lowest index. Example: the
     * unit square on a 400x200 canvas has edges 400, 200, 400, 200, giving biggest 400 at index 0
     * and smallest 200 at index 1.
     */
    public Map measure(double width, double height) {
        PointF a0 = points.get(0), a = new PointF((float) width * a0.x, (float) height * a0.y);
        PointF b0 = points.get(1), b = new PointF((float) width * b0.x, (float) height * b0.y);
        double distBiggest = CollageUtils.distance(a, b);
        double distSmallest = distBiggest;
        int iBiggest = 0;
        int iSmallest = 0;
        for (int i = 0; i < points.size(); i++) {
            PointF a0_ = points.get(i % points.size()), a_ = new PointF((float) width * a0_.x, (float) height * a0_.y);
            PointF b0_ = points.get((i + 1) % points.size()), b_ = new PointF((float) width * b0_.x, (float) height * b0_.y);
            double dst = CollageUtils.distance(a_, b_);
            if (dst > distBiggest) {
                distBiggest = dst;
                iBiggest = i;
            }
            if (dst < distSmallest) {
                distSmallest = dst;
                iSmallest = i;
            }
        }
        Map map = new LinkedHashMap();
        map.put("biggest", distBiggest);
        map.put("smallest", distSmallest);
        // Indices are boxed as doubles like the lengths, so callers cast them back through double
        // to int.
        map.put("biggesti", (double) iBiggest);
        map.put("smallesti", (double) iSmallest);
        return map;
    }

    /**
     * Writes the base photo entry, then each vertex as a point map under pvs, in vertex order.
     */
    @Override
    public Map saveState(Map map) {
        super.saveState(map);
        ArrayList lpts = new ArrayList();
        for (int i = 0; i < points.size(); i++) {
            Map mapi = CollageUtils.pointToMap(points.get(i));
            lpts.add(mapi);
        }
        map.put("pvs", lpts);
        return map;
    }

    @Override
    public void restoreState(Context context, Map map, String collageId) {
        super.restoreState(context, map, collageId);
        // The list is always replaced, so a map without pvs leaves an empty polygon rather than
        // the old points.
        points = new ArrayList<PointF>();
        ArrayList pvs = (ArrayList) map.get("pvs");
        if (pvs != null) {
            for (int i = 0; i < pvs.size(); i++) {
                PointF pi = CollageUtils.pointFromMap((Map) pvs.get(i));
                points.add(pi);
            }
        }
    }

    /**
     * Even-odd ray casting against the inset pixel polygon: each edge (j, i) that straddles the
     * press's y flips the result if the crossing lies right of the press. An odd count means
     * inside, so a press in the gap between cells matches no cell.
     */
    public boolean containsPoint(double width, double height, double currentSpacing, PointF pressLocation) {
        boolean result = false;
        ArrayList<PointF> pts = insetPoints(width, height, currentSpacing);
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            // Passing this test means the two y values differ, so the division below never divides
            // by zero.
            if ((pts.get(i).y > pressLocation.y) != (pts.get(j).y > pressLocation.y)) {
                if (pressLocation.x < (pts.get(j).x - pts.get(i).x) * (pressLocation.y - pts.get(i).y) / (pts.get(j).y - pts.get(i).y) + pts.get(i).x) {
                    result = !result;
                }
            }
        }
        return result;
    }

    /**
     * Raw unit-space bounds without inset; callers multiply by width and height themselves.
     */
    public BoundingBox getBounds() {
        return CollageUtils.boundingRect(points);
    }

    /**
     * Returns pixel coordinates, not unit ones. Two passes run: vertices on the canvas border are
     * first nudged inward, then every vertex is moved along the bisector of its corner.
     */
    public ArrayList<PointF> insetPoints(double width, double height, double currentSpacing) {

        ArrayList<PointF> pts = new ArrayList<PointF>();
        ArrayList<PointF> pts0 = new ArrayList<PointF>();
        // currentSpacing is in pixels and is turned into unit fractions; for example, 12 px on an
        // 800x600 canvas gives kx 0.015 and ky 0.02.
        double kx = currentSpacing / width, ky = currentSpacing / height;

        // A vertex within 0.0001 of 0 or 1 is treated as lying on the canvas edge. After the later
        // bisector pass, outer sides end up about twice currentSpacing from the edge, the same as
        // the gap between two neighbouring cells that are each inset by currentSpacing.
        for (int i = 0; i < points.size(); i++) {
            PointF p0 = points.get(i), pi = new PointF(p0.x, p0.y);
            //Mutam spre interior punctele de pe bordura cu kx si ky, pentru a crea marja bordurii.
            if (pi.x < 0.0001) pi.x += kx;
            if (pi.x > 0.9999) pi.x -= kx;
            if (pi.y < 0.0001) pi.y += ky;
            if (pi.y > 0.9999) pi.y -= ky;
            pts.add(pi);
        }

        for (int i = 0; i < pts.size(); i++) {//Prelucram fiecare varf poligon
            PointF pref = pts.get((i - 1 + pts.size()) % pts.size()),//Luam punctul anterior.
                    pc = pts.get(i % pts.size()),//Varful curent.
                    pnext = pts.get((i + 1) % pts.size());//Luam punctul ulterior lui pc.

            // The neighbours and the vertex are scaled to pixels so the angle reflects the real
            // canvas proportions, not the unit square.
            PointF pref0 = new PointF((float) width * pref.x, (float) height * pref.y),
                    pc0 = new PointF((float) width * pc.x, (float) height * pc.y),
                    pnext0 = new PointF((float) width * pnext.x, (float) height * pnext.y);

            double d1 = CollageUtils.distance(pref0, pc0),//Distanta dintre pref si pc
                    d2 = CollageUtils.distance(pc0, pnext0),//Distanta dintre pc si pnext
                    d3 = CollageUtils.distance(pref0, pnext0),//Distanta dintre pref si pnext
                    //Teorema cosinusului: ra = unghiul din pc, format intre laturile d1 si d2.
                    ra = Math.acos((d1 * d1 + d2 * d2 - d3 * d3) / (2.0 * d1 * d2));
            // Half the corner angle is used because a point on the bisector at distance s /
            // sin(half) from the corner lies s from both sides.
            ra /= 2.0;
            //Deplasam varful pe bisectoarea unghiului, la distanta currentSpacing de ambele laturi.
            double s1x = (pref0.x - pc0.x) / d1, s1y = (pref0.y - pc0.y) / d1,
                    s2x = (pnext0.x - pc0.x) / d2, s2y = (pnext0.y - pc0.y) / d2,
                    s3x = s1x + s2x, s3y = s1y + s2y,
                    s3dst = Math.sqrt(s3x * s3x + s3y * s3y);
            // Adding the two unit edge vectors points along the bisector, between the two sides;
            // normalising it leaves only the direction.
            s3x /= s3dst;
            s3y /= s3dst;

            // Example: for a right angle ra is 45 degrees, so the vertex moves about 1.41 times
            // currentSpacing and lands currentSpacing from each side.
            s3x *= (currentSpacing / Math.sin(ra));
            s3y *= (currentSpacing / Math.sin(ra));

            pts0.add(new PointF((float) (pc0.x + s3x), (float) (pc0.y + s3y)));
        }
        return pts0;
    }

    /**
     * Pixel bounds of the inset polygon, the area a photo is fitted into when drawn; note the
     * argument order differs from insetPoints.
     */
    BoundingBox getBoundsAt(double currentSpacing, double width, double height) {
        return CollageUtils.boundingRect(insetPoints(width, height, currentSpacing));
    }
}
