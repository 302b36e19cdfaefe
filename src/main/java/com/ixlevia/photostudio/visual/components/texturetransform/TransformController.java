/*
 * Holds a bitmap's pan and zoom relative to a target rectangle (viewRect) and turns them into a
 * matrix for drawing, for getTransformMatrix and for touch handling. Each matrix applies the user
 * zoom about the bitmap center, then the fit scale from computeFitScale, then the pixel offsets.
 * The offsets are also kept as percentages of the rectangle size, so setState can restore a
 * position on a rectangle of a different size. A bitmap and a view rect must be set before
 * resetTransform or getTransformMatrix, since both read the bitmap's size. The listener hears
 * onTransformPrepare before each matrix is built and onTransformChanged after touch input.
 */
package com.ixlevia.photostudio.visual.components.texturetransform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import app.context.StudioLib;

public class TransformController {
    private ScaleGestureDetector scaleDetector;

    private float lastX;
    private float lastY;
    private final Matrix touchMatrix = new Matrix();
    private final Matrix matrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final Paint paint;

    private float scale = 1;
    /**
     * Only a starting value; in any non-zero mode computeFitScale overwrites it.
     */
    private float maxScale = 3.f;
    private float offsetX;
    private float offsetY;
    private float percentX;
    private float percentY;

    private boolean multiTouch;

    private final RectF viewRect = new RectF();

    private Bitmap bitmap;
    private BitmapShader shader;

    private int mode = 0;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();

            // The pinch zoom is clamped to 0.4 through maxScale, relative to the fitted size.
            if (scale < 0.4f) {
                scale = 0.4f;
            } else if (scale > maxScale) {
                scale = maxScale;
            }

            return true;
        }
    }

    private TransformListener listener;

    public TransformController(TransformListener listener) {
        this.listener = listener;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(200);
    }

    // Mode 0 covers the view rect; other modes fit the bitmap inside it and cap the zoom at its original size.
    private float computeFitScale() {
        // Example: a 400x200 rect and an 800x800 bitmap give ratios 0.5 and 0.25. Mode 0 returns
        // 0.5, so the bitmap covers the rect. Other modes return 0.25 and set maxScale to 4, so
        // full zoom shows the bitmap at 1:1.
        float fitWidthRatio = viewRect.width() / bitmap.getWidth();
        float fitHeightRatio = viewRect.height() / bitmap.getHeight();

        if (mode == 0) {
            return Math.max(fitWidthRatio, fitHeightRatio);
        } else {
            float fitRatio = Math.min(fitWidthRatio, fitHeightRatio);
            maxScale = 1f / fitRatio;
            return fitRatio;
        }
    }

    private void onDrag(float[] point) {
        // Offsets grow by the movement since the last touch point, and the percentages are
        // refreshed so they stay in sync.
        offsetX += point[0] - lastX;
        offsetY += point[1] - lastY;

        lastX = point[0];
        lastY = point[1];

        updatePercentOffsets();
    }

    private void updateMatrix(Matrix dstMatrix, boolean applyOffsets, int offX, int offY) {
        listener.onTransformPrepare();

        // The shift by offX/offY is written back into viewRect, so it is still there on later
        // calls; the callers shown pass 0.
        viewRect.set(viewRect.left + offX, viewRect.top + offY, viewRect.right + offX, viewRect.bottom + offY);

        dstMatrix.reset();

        float scaleFit = computeFitScale();

        // Scaling about the bitmap center keeps the center in place as zoom changes; the fit scale
        // is applied after it, about the origin.
        dstMatrix.preScale(scale, scale, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        dstMatrix.postScale(scaleFit, scaleFit);
        // With applyOffsets the viewRect origin is added, giving view coordinates; without it the
        // matrix is relative to the rect's own top-left corner.
        dstMatrix.postTranslate(offsetX + (applyOffsets ? viewRect.left : 0), offsetY + (applyOffsets ? viewRect.top : 0));
    }

    public void applyPercentOffsets() {
        // Example: percentX 10 on a 400-wide rect gives offsetX 40.
        offsetX = percentX / 100.f * viewRect.width();
        offsetY = percentY / 100.f * viewRect.height();
    }

    public void updatePercentOffsets() {
        percentX = offsetX / viewRect.width() * 100.f;
        percentY = offsetY / viewRect.height() * 100.f;
    }

    public void draw(Canvas canvas, int offX, int offY, boolean isHFlipped, boolean isVFlipped, float rotation) {
        if (bitmap == null) {
            return;
        }

        updateMatrix(drawMatrix, true, offX, offY);

        canvas.save();
        // Flips mirror about the rect center. The rotation is negated when exactly one axis is
        // flipped.
        canvas.scale(isHFlipped ? -1 : 1, isVFlipped ? -1 : 1, viewRect.centerX(), viewRect.centerY());
        canvas.rotate(rotation * (isHFlipped ? -1 : 1) * (isVFlipped ? -1 : 1), viewRect.centerX(), viewRect.centerY());

        // Only mode 0 also draws the whole bitmap unclipped, so the part outside the rect stays
        // visible at the paint's alpha.
        if (mode == 0) {
            canvas.drawBitmap(bitmap, drawMatrix, paint);
        }

        // The REPEAT shader tiles the bitmap along drawMatrix, and drawPaint fills the whole clip,
        // here the rect.
        shader.setLocalMatrix(drawMatrix);
        paint.setShader(shader);
        // The inner save/restore undoes only the clip; the outer one undoes the flip and rotation.
        canvas.save();
        canvas.clipRect(viewRect);
        canvas.drawPaint(paint);
        canvas.restore();
        canvas.restore();
    }

    public float getScale() {
        return scale;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getPercentX() {
        return percentX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getPercentY() {
        return percentY;
    }

    /**
     * Returns the same shared Matrix each time, overwritten by the next call.
     */
    public Matrix getTransformMatrix(boolean applyOffsets) {
        updateMatrix(matrix, applyOffsets, 0, 0);
        return matrix;
    }

    public boolean handleTouch(MotionEvent motionEvent, boolean isHFlipped, boolean isVFlipped, float rotation) {
        if (scaleDetector == null) {
            // The detector is created lazily on the first touch, using the application context.
            scaleDetector = new ScaleGestureDetector(StudioLib.getAppContext(), new ScaleListener());
        }

        scaleDetector.onTouchEvent(motionEvent);

        // Any event with several pointers marks the gesture as multi-touch, so a pinch is not also
        // read as a drag until the next ACTION_UP.
        if (motionEvent.getPointerCount() > 1) {
            multiTouch = true;
            listener.onTransformChanged();
            return true;
        }

        float[] point = new float[]{motionEvent.getX(), motionEvent.getY()};

        // The touch point is mapped through the inverse rotation and flip about the rect center,
        // so drag deltas follow the same axes as the drawn bitmap.
        touchMatrix.reset();
        touchMatrix.postRotate(-rotation, viewRect.centerX(), viewRect.centerY());
        touchMatrix.postScale(isHFlipped ? -1 : 1, isVFlipped ? -1 : 1, viewRect.centerX(), viewRect.centerY());
        touchMatrix.mapPoints(point);

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = point[0];
                lastY = point[1];
                break;
            case MotionEvent.ACTION_MOVE:
                if (!multiTouch) {
                    onDrag(point);
                    listener.onTransformChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The last movement is applied on lift, then the multi-touch flag is cleared so
                // the next gesture can drag.
                if (!multiTouch) {
                    onDrag(point);
                }
                multiTouch = false;
                listener.onTransformChanged();
                break;
        }

        return true;
    }

    public void setMode(int mode) {
        // Alpha is changed only when the mode changes; the constructor's 200 already matches the
        // default mode 0.
        if (this.mode != mode) {
            if (mode == 0) {
                paint.setAlpha(200);
            } else {
                paint.setAlpha(255);
            }
        }

        this.mode = mode;
    }

    public void setViewRect(RectF rect) {
        viewRect.set(rect);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // A null bitmap keeps the previous shader, but draw returns early while bitmap is
            // null.
            shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    public void resetTransform() {
        scale = 1.f;
        listener.onTransformPrepare();
        float scaleFit = computeFitScale();

        // Centers the fitted bitmap. Example: a 400x200 rect, an 800x800 bitmap and a non-zero
        // mode give fit 0.25 and a 200x200 result, so offsetX is 100 and offsetY is 0.
        offsetX = (viewRect.width() - scaleFit * bitmap.getWidth()) / 2f;
        offsetY = (viewRect.height() - scaleFit * bitmap.getHeight()) / 2f;

        updatePercentOffsets();
    }

    public void setState(float scale, float percentX, float percentY) {
        // The scale is taken without clamping. Pixel offsets come from the percentages and the
        // current viewRect, so the rect must be set first.
        this.scale = scale;
        this.percentX = percentX;
        this.percentY = percentY;

        applyPercentOffsets();
    }

    public interface TransformListener {
        void onTransformPrepare();
        void onTransformChanged();
    }
}
