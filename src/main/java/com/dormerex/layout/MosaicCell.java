package com.dormerex.layout;

import android.content.Context;

import com.dormerex.util.CollageUtils;

import java.util.Map;

public class MosaicCell extends Cell {
    BoundingBox rect;

    public MosaicCell() {

    }

    public MosaicCell(String photo, BoundingBox rect) {
        super(photo);
        this.rect = rect;
    }

    /**
     * Fractions of the canvas, so the ratio ignores canvas shape.
     */
    public double aspectRatio() {
        return rect.width / rect.height;
    }

    // the cell's area in pixels on a width x height canvas
    public double area(double width, double height) {
        return rect.width * width * rect.height * height;
    }

    // larger of the cell's scaled width and scaled height
    public double fittedSize(double width, double height) {
        double approach1 = width * rect.width;
        double approach2 = height * rect.height;
        return approach1 < approach2 ? approach2 : approach1;
    }

    // serial/deserial photos and arrangement properties
    @Override
    public Map saveState(Map map) {
        super.saveState(map);
        // Rect is stored under "mopr"; restore leaves rect unchanged when the key is absent.
        map.put("mopr", CollageUtils.rectToMap(rect));
        return map;
    }

    @Override
    public void restoreState(Context context, Map map, String collageId) {
        super.restoreState(context, map, collageId);
        if ((map.containsKey("mopr"))) {
            rect = CollageUtils.rectFromMap((Map) map.get("mopr"));
        }
    }
}
