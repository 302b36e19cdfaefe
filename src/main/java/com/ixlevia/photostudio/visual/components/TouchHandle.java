/*
 * Keeps a handle bitmap, its position and a companion rotate point, and moves both points as a
 * crop rectangle shifts and turns. init stores the crop corner, the rotation and both points as a
 * baseline. offsetPosition, offsetRotatePoint and updateTransform then rebuild the points from
 * that baseline instead of adding to the current values, so repeated calls do not accumulate.
 * checkTouch sets the flag that callers read with isTouched.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ixlevia.photostudio.utils.BitmapUtils;

public class TouchHandle {
    private final Bitmap bitmap;
    private float originX;
    private float originY;
    private float rotation;
    private boolean touched = false;
    private boolean active = false;
    /**
     * Both points start at (-1, -1) until set, and the getters return these field objects
     * themselves.
     */
    private final PointF position = new PointF(-1, -1);
    private final PointF savedPosition = new PointF(-1, -1);
    private final PointF rotatePoint = new PointF(-1, -1);
    private final PointF savedRotatePoint = new PointF(-1, -1);
    private final Paint paint;

    public TouchHandle() {
        bitmap = BitmapUtils.getHandleBitmap();
        paint = new Paint();
    }

    /**
     * The hit area is an open square 50 px each way from the position; at (200, 300) it takes x
     * between 150 and 250 and y between 250 and 350, bounds excluded.
     */
    public void checkTouch(MotionEvent event) {
        touched = position.x - 50 < event.getX() && event.getX() < (position.x + 50) &&
                (position.y - 50) < event.getY() && event.getY() < (position.y + 50);
    }

    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, position.x - bitmap.getWidth() / 2f, position.y - bitmap.getHeight() / 2f,  paint);
    }

    public PointF getPosition() {
        return position;
    }

    public PointF getRotatePoint() {
        return rotatePoint;
    }

    public void savePosition() {
        savedPosition.set(position.x, position.y);
    }

    public void saveRotatePoint() {
        savedRotatePoint.set(rotatePoint.x, rotatePoint.y);
    }

    public boolean isTouched() {
        return touched;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Sets the point to the saved snapshot plus the delta, so a drag passes its total offset since
     * savePosition, not a step per event.
     */
    public void offsetPosition(float dx, float dy) {
        position.set(savedPosition.x + dx, savedPosition.y + dy);
    }

    public void offsetRotatePoint(float dx, float dy) {
        rotatePoint.set(savedRotatePoint.x + dx, savedRotatePoint.y + dy);
    }

    /**
     * Rotates both points about the crop center in local coordinates: offset (20, 30), center
     * (100, 100) and position (140, 130) give local (120, 100), 90 degrees turns that into (100,
     * 120), and adding the offset back yields (120, 150).
     */
    public void rotateBy(float dAngle, int offsetX, int offsetY, RectF cropRect) {
        //rotate the handle
        PointF h = mapToLocal(getPosition(), dAngle, offsetX, offsetY, cropRect);
        setPositionXY(h.x + offsetX, h.y + offsetY);

        PointF h1 = mapToLocal(getRotatePoint(), dAngle, offsetX, offsetY, cropRect);
        setRotatePoint(h1.x + offsetX, h1.y + offsetY);
    }

    /**
     * Shifts both points by how far the crop's top-left corner has moved since init, then rotates
     * them by the change in rotation; the stored rotation is not updated, so each call measures
     * from the init value.
     */
    public void updateTransform(RectF cropRect, int offsetX, int offsetY, float rotation) {
        float dX = cropRect.left - originX;
        float dY = cropRect.top - originY;
        offsetPosition(dX, dY);
        offsetRotatePoint(dX, dY);
        if (Float.compare(this.rotation, rotation) != 0) {
            float dAngle = rotation - this.rotation;
            rotateBy(dAngle, offsetX, offsetY, cropRect);
        }
    }

    public PointF mapToLocal(PointF point, float angle, int offsetX, int offsetY, RectF cropRect) {
        PointF result = new PointF();
        float[] pt = {point.x - offsetX, point.y - offsetY};
        Matrix matrix = new Matrix();
        matrix.preRotate(angle, cropRect.centerX(), cropRect.centerY());
        matrix.mapPoints(pt);
        result.x = pt[0];
        result.y = pt[1];
        return result;
    }

    /**
     * Unlike mapToLocal, it takes a point already in local coordinates and adds the offset only
     * after rotating.
     */
    public PointF mapToScreen(PointF point, float angle, int offsetX, int offsetY, RectF cropRect) {
        PointF result = new PointF();
        float[] pt = {point.x, point.y};
        Matrix matrix = new Matrix();
        matrix.preRotate(angle, cropRect.centerX(), cropRect.centerY());
        matrix.mapPoints(pt);
        result.x = pt[0] + offsetX;
        result.y = pt[1] + offsetY;
        return result;
    }

    /**
     * Records the baseline crop corner and rotation for updateTransform and snapshots position and
     * rotate point for offsetPosition and offsetRotatePoint. Call it before any of them.
     */
    public void init(RectF cropRect, float rotation) {
        originX = cropRect.left;
        originY = cropRect.top;
        this.rotation = rotation;
        savePosition();
        saveRotatePoint();
    }

    public void setPositionXY(float x, float y) {
        position.set(x, y);
    }

    public void setPosition(PointF position) {
        this.position.set(position.x, position.y);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRotatePoint(float x, float y) {
        this.rotatePoint.set(x, y);
    }
}
