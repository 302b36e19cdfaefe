/*
 * Keeps a polygon as a flat array of x,y pairs together with its axis-aligned bounds, plus
 * optional named points keyed by UUID. setRect builds a four-corner polygon and refreshes the
 * bounds. rotate turns the polygon and the named points in place about the pivot from setPivot,
 * then refreshes the bounds. contains tests a point against the edges. setRect must run before
 * rotate.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;

public class TransformedPolygon {
    /**
     * A single matrix shared by every instance; rotate sets it fresh before each use.
     */
    private static Matrix matrix = new Matrix();
    private float[] points;
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
    public float width;
    public float height;
    private float pivotX;
    private float pivotY;
    /**
     * Named points are rotated along with the polygon but are not counted in the bounds.
     */
    private Map<UUID, float[]> extraPoints;

    private void updateBounds() {
        // Starting from extreme values lets the first coordinate set each bound; even indices are
        // x and odd indices are y.
        minX =  Float.MAX_VALUE;
        maxX =  -Float.MAX_VALUE;
        minY =  Float.MAX_VALUE;
        maxY =  -Float.MAX_VALUE;
        for (int i = points.length - 1; i >= 0; i--) {
            if (i % 2 == 0) {
                if (minX > points[i]) {
                    minX = points[i];
                }
                if (maxX < points[i]) {
                    maxX = points[i];
                }
            } else {
                if (minY > points[i]) {
                    minY = points[i];
                }
                if (maxY < points[i]) {
                    maxY = points[i];
                }
            }
        }
        width = maxX - minX;
        height = maxY - minY;
    }


    // Even-odd ray casting test against the polygon edges
    public boolean contains(float x, float y) {
        if (points == null) {
            return false;
        }

        boolean result = false;

        // j trails i by one vertex and starts at the last one, so every edge, including the
        // closing one, is visited. The half-open y test skips horizontal edges, so the division
        // never has a zero divisor.
        for (int i = 0, j = points.length / 2 - 1; i < points.length / 2; j = i++) {
            if ((points[(i * 2) + 1] <= y && y < points[(j * 2) + 1]) ||
                    (points[(j * 2) + 1] <= y && y < points[(i * 2) + 1])) {
                if (x < (points[j * 2] - points[i * 2]) * (y - points[(i * 2) + 1]) / (points[(j * 2) + 1] - points[(i * 2) + 1]) + points[i * 2]) {
                    result = !result;
                }
            }
        }

        return result;
    }

    public Map<UUID, float[]> getExtraPoints() {
        return extraPoints;
    }

    public float getHeight() {
        return height;
    }

    public float[] getPoints() {
        return points;
    }

    public void rotate(float angle) {
        // The angle is in degrees, as Matrix.setRotate takes it. Points are overwritten in place,
        // so repeated calls accumulate.
        TransformedPolygon.matrix.setRotate(angle, pivotX, pivotY);
        TransformedPolygon.matrix.mapPoints(this.points);

        if (extraPoints != null && !extraPoints.isEmpty()) {
            for (Map.Entry<UUID, float[]> entry : extraPoints.entrySet()) {
                TransformedPolygon.matrix.mapPoints(entry.getValue());
            }
        }

        updateBounds();
    }

    public void setRect(float left, float top, float right, float bottom) {
        points = new float[]{
                left, top,
                right, top,
                right, bottom,
                left, bottom
        };
        updateBounds();
    }

    public void setRect(RectF rectF) {
        this.points = new float[] {
                rectF.left, rectF.top,
                rectF.right, rectF.top,
                rectF.right, rectF.bottom,
                rectF.left, rectF.bottom
        };
        updateBounds();
    }

    public void setExtraPoints(List<Pair<UUID, PointF>> points) {
        // Replaces any previous set of points; a repeated UUID keeps its last point.
        extraPoints = new HashMap<>();
        for (int i = 0; i < points.size(); i++) {
            extraPoints.put(points.get(i).getFirst(), new float[]{points.get(i).getSecond().x, points.get(i).getSecond().y});
        }
    }

    public void setPivot(float x, float y) {
        pivotX = x;
        pivotY = y;
    }

    public RectF getBounds() {
        return new RectF(minX, minY, maxX, maxY);
    }

    public float getWidth() {
        return width;
    }
}
