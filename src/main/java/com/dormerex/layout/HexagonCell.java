/*
 * Derives the corners of one flat-topped hexagonal photo cell from its grid coordinates and the
 * layout size, then builds paths, hit tests and bounds from them. getHexVertices places the full
 * hexagon inside a grid centred in width × height. getRoundedVertices insets that hexagon by the
 * gap, and toPath, containsPoint and getCellBounds use the inset shape while getBounds uses the
 * full one. The coordinates are saved and restored along with the base cell state.
 */
package com.dormerex.layout;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;

import com.dormerex.util.CollageUtils;

import java.util.ArrayList;
import java.util.Map;

public class HexagonCell extends Cell {
    // Each cell contains a photo and has grid coordinates

    int column;
    /**
     * column moves the cell down by half a hexagon height per step, and row moves it right by 1.5
     * side lengths.
     */
    int row;

    public HexagonCell() {
        super();
    }

    public HexagonCell(String photo, int column, int row) {
        super(photo);
        this.column = column;
        this.row = row;
    }

    /**
     * The closed inset hexagon serves HexagonLayout both as a clip and as an outline.
     */
    public Path toPath(double cellGap, double cellSize, double borderWidth, double width, double height, int columns, int rows) {
        ArrayList<PointF> vertices = getRoundedVertices(cellGap, cellSize, width, height, columns, rows);

        Path path = new Path();
        path.moveTo(vertices.get(0).x, vertices.get(0).y);

        for (int i=1; i<vertices.size(); i++) {
            path.lineTo(vertices.get(i).x, vertices.get(i).y);
        }

        path.close();

        return path;
    }

    public BoundingBox getBounds(double cellSize, double width, double height, int columns, int rows) {
        return CollageUtils.boundingRect(getHexVertices(cellSize, width, height, columns, rows));
    }

    /**
     * Each corner moves along its angle bisector by cellGap / sin(half angle), which puts every
     * edge exactly cellGap inside the original edge. The half angle comes from the law of cosines,
     * and the normalised sum of the unit vectors toward both neighbours points inward. At a
     * hexagon's 120° corners a gap of 12 moves each corner 12 / sin 60° ≈ 13.9 px.
     */
    ArrayList<PointF> getRoundedVertices(double cellGap, double cellSize, double width, double height, int columns, int rows) {
        ArrayList<PointF> vertices = getHexVertices(cellSize, width, height, columns, rows);
        ArrayList<PointF> result = new ArrayList<PointF>();
        final double r = cellGap;

        for (int i=0; i<vertices.size(); i++) {
            final PointF v1 = vertices.get(((i - 1) + vertices.size()) % vertices.size());
            final PointF v2 = vertices.get((i + vertices.size()) % vertices.size());
            final PointF v3 = vertices.get(((i + 1) + vertices.size()) % vertices.size());

            double a = CollageUtils.distance(v1, v2);
            double b = CollageUtils.distance(v2, v3);
            double c = CollageUtils.distance(v1, v3);

            double angle = Math.acos((a*a + b*b - c*c) / (2*a*b)) / 2;

            double vx1 = (v1.x - v2.x) / a;
            double vy1 = (v1.y - v2.y) / a;
            double vx2 = (v3.x - v2.x) / b;
            double vy2 = (v3.y - v2.y) / b;

            double xSum = vx1 + vx2;
            double ySum = vy1 + vy2;
            double sSum = Math.sqrt(xSum*xSum + ySum*ySum);
            double dx = xSum / sSum;
            double dy = ySum / sSum;

            double centerOffset = (r / Math.sin(angle));

            dx *= centerOffset;
            dy *= centerOffset;

            PointF roundedCenter = new PointF((float) (v2.x + dx), (float) (v2.y + dy));

            result.add(roundedCenter);
        }

        return result;
    }

    /**
     * The column goes under "hxrin" and the row under "hxcin", the same keys restoreState reads.
     */
    @Override
    public Map saveState(Map objectMap) {
        super.saveState(objectMap);

        objectMap.put("hxrin", column);
        objectMap.put("hxcin", row);

        return objectMap;
    }

    /**
     * A missing key keeps the current value; a present one must be an Integer for the int cast to
     * unbox.
     */
    @Override
    public void restoreState(Context context, Map objectMap, String collageId) {
        super.restoreState(context, objectMap, collageId);

        if (objectMap.containsKey("hxrin")) {
            column = (int) objectMap.get("hxrin");
        }

        if (objectMap.containsKey("hxcin")) {
            row = (int) objectMap.get("hxcin");
        }
    }

    /**
     * This is an even-odd ray test: each edge that straddles the point's y and crosses to the
     * right of the point flips c, and an odd count means inside. Because the inset shape is
     * tested, points in the gap between cells fall in no cell.
     */
    public boolean containsPoint(double cellGap, double cellSize, double width, double height, int columns, int rows, PointF point) {
        ArrayList<PointF> vertices = getRoundedVertices(cellGap, cellSize, width, height, columns, rows);

        int i, j, nvert = vertices.size();
        boolean c = false;

        for(i=0, j=nvert-1; i<nvert; j=i++) {
            if( ((vertices.get(i).y>point.y) != (vertices.get(j).y>point.y)) &&
                    (point.x < (vertices.get(j).x-vertices.get(i).x) * (point.y-vertices.get(i).y) / (vertices.get(j).y-vertices.get(i).y) + vertices.get(i).x) ) {
                c = !c;
            }
        }

        return c;
    }

    public BoundingBox getCellBounds(double cellGap, double cellSize, double width, double height, int columns, int rows) {
        return CollageUtils.boundingRect(getRoundedVertices(cellGap, cellSize, width, height, columns, rows));
    }

    /**
     * The hexagon is 2 × cellSize wide and √3 × cellSize tall, listed clockwise on screen from the
     * top-left corner. The grid spans 1.5 × rows + 0.5 sides across and columns + 1 half-heights
     * down, and it is centred. With cellSize 100, width 1000 and rows 2 the grid is 350 wide, so
     * row 0 gets xOffset 325 + 50 = 375.
     */
    ArrayList<PointF> getHexVertices(double cellSize, double width, double height, int columns, int rows) {
        double totalHeight = 0.5 * cellSize * (columns + 1)*Math.sqrt(3);
        double xOffset = (width - (cellSize * (1.5*rows + 0.5))) / 2 + (cellSize * (1.5*row + 0.5));
        double yOffset = (height - totalHeight) / 2 + ((column*cellSize*0.5))*Math.sqrt(3);

        PointF vertex1 = new PointF((float) (xOffset), (float) (yOffset));
        PointF vertex2 = new PointF((float) (xOffset + cellSize), (float) (yOffset));
        PointF vertex3 = new PointF((float) (xOffset + cellSize*1.5), (float) (yOffset + cellSize*0.5*Math.sqrt(3)));
        PointF vertex4 = new PointF((float) (xOffset + cellSize), (float) (yOffset + cellSize*Math.sqrt(3)));
        PointF vertex5 = new PointF((float) (xOffset), (float) (yOffset + cellSize*Math.sqrt(3)));
        PointF vertex6 = new PointF((float) (xOffset - cellSize*0.5), (float) (yOffset + cellSize*0.5*Math.sqrt(3)));

        ArrayList<PointF> result = new ArrayList<PointF>();
        result.add(vertex1);
        result.add(vertex2);
        result.add(vertex3);
        result.add(vertex4);
        result.add(vertex5);
        result.add(vertex6);

        return result;
    }
}
