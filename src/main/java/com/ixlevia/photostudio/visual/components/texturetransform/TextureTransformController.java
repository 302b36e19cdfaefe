/*
 * Positions and scales a bitmap inside a rectangular bounds area from one-finger drags and pinch
 * gestures, and draws it clipped to those bounds as a repeating tile. In stretch mode it also
 * draws the whole bitmap once, semi-transparent, under the tile fill. Drag offsets are kept in
 * pixels and mirrored as percentages of the bounds size, so restoreState can reapply a position
 * after the bounds change. draw and getMatrix both rebuild their matrix through updateMatrix.
 * setBitmap and setBounds must come before reset, draw or getMatrix, which read the bitmap size
 * and the bounds.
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

public class TextureTransformController {
    public static final int MODE_STRETCH = 0;
    public static final int MODE_ROPE = 1;

    private int mode = MODE_STRETCH;
    private Bitmap bitmap;
    private BitmapShader shader;
    private ScaleGestureDetector scaleDetector;
    private Matrix inverseMatrix = new Matrix();
    private Matrix matrix = new Matrix();
    private Matrix drawMatrix = new Matrix();
    private Paint paint;
    private float scale = 1;
    private float maxScale = 3;
    private TransformListener listener;

    private float touchX;
    private float touchY;
    private boolean multiTouch;
    private float offsetX;
    private float offsetY;
    private float percentX;
    private float percentY;
    private RectF bounds = new RectF();

    public TextureTransformController(TransformListener listener) {
        this.listener = listener;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(200);
    }

    /**
     * Returns the scale that fits the bitmap to the bounds. For bounds 400x200 and a 100x100
     * bitmap the ratios are 4 and 2. Stretch takes 4, so the image covers the bounds. Rope takes 2
     * and sets maxScale to 0.5, so fit times user scale never passes 1 and tiles are never drawn
     * above native size. maxScale changes only in rope mode, so stretch keeps its last value.
     */
    private float calculateFitScale() {
        float scale1 = bounds.width() / bitmap.getWidth();
        float scale2 = bounds.height() / bitmap.getHeight();
        if (mode == MODE_STRETCH) {
        	return Math.max(scale1, scale2);
        } else {
        	float scaleMin = Math.min(scale1, scale2);
        	maxScale = 1 / scaleMin;
        	return scaleMin;
        }
    }

    /**
     * Adds the movement since the last stored point, then stores this point as the new reference,
     * so successive MOVE events add up to the total drag.
     */
    private void updateOffset(float[] touchPoint) {
    	offsetX += touchPoint[0] - touchX;
    	offsetY += touchPoint[1] - touchY;
    	touchX = touchPoint[0];
    	touchY = touchPoint[1];
    	updatePercentFromOffset();
    }

    /**
     * The offsetX and offsetY parameters shift the stored bounds, and that shift stays in place;
     * the this.offsetX and this.offsetY fields are the drag offset. The user scale is applied
     * about the bitmap centre, then the fit scale about the origin, then the translation. When
     * absolute is true the bounds origin is added, giving canvas coordinates.
     */
    private void updateMatrix(Matrix matrix, boolean absolute, int offsetX, int offsetY) {
    	listener.onTransformPrepare();
    	bounds.set(bounds.left + offsetX, bounds.top + offsetY, bounds.right + offsetX, bounds.bottom + offsetY);
    	matrix.reset();
        float scale = calculateFitScale();
    	matrix.preScale(this.scale, this.scale, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(this.offsetX + (absolute ? bounds.left : 0), this.offsetY + (absolute ? bounds.top : 0));
    }

    /**
     * Converts the stored percentages back to pixels for the current bounds; 25% of a 400-wide
     * bounds gives 100.
     */
    public void applyPercentOffset() {
    	offsetX = percentX / 100f * bounds.width();
    	offsetY = percentY / 100f * bounds.height();
    }

    /**
     * With a zero-width or zero-height bounds, float division makes the percentage infinite or
     * NaN.
     */
    public void updatePercentFromOffset() {
    	percentX = offsetX / bounds.width() * 100f;
    	percentY = offsetY / bounds.height() * 100f;
    }

    public void draw(Canvas canvas, int offsetX, int offsetY, boolean mirrorHorizontal, boolean mirrorVertical, float rotation) {
		if (bitmap != null && !bitmap.isRecycled()) {
			updateMatrix(drawMatrix, true, offsetX, offsetY);
			canvas.save();
	        // Mirroring once reverses the direction of rotation, so the angle is negated per
	        // mirrored axis to keep the visual turn as requested.
	        canvas.scale(mirrorHorizontal ? -1f : 1f, mirrorVertical ? -1f : 1f, bounds.centerX(), bounds.centerY());
	        canvas.rotate(rotation * (mirrorHorizontal ? -1 : 1) * (mirrorVertical ? -1 : 1), bounds.centerX(), bounds.centerY());
	        if (mode == MODE_STRETCH) {
	        	canvas.drawBitmap(bitmap, drawMatrix, paint);
	        }
	        // The shader uses the same matrix as the bitmap, so the tiles line up with the single
	        // image.
	        shader.setLocalMatrix(drawMatrix);
	        paint.setShader(shader);
	        // The inner save and restore limits the clip to the tile fill; the outer restore
	        // undoes the mirror and rotation.
	        canvas.save();
	        canvas.clipRect(bounds);
	        canvas.drawPaint(paint);
	        canvas.restore();
	        canvas.restore();
		}
    }

    public void releaseBitmap() {
    	if (bitmap != null) {
        	bitmap.recycle();
    	}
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
     * Returns a shared instance that is overwritten on every call.
     */
    public Matrix getMatrix(boolean translate) {
    	updateMatrix(matrix, translate, 0, 0);
    	return matrix;
    }

    public boolean onTouchEvent(MotionEvent event, boolean mirrorHorizontal, boolean mirrorVertical, float rotation) {
        if (scaleDetector == null) {
            // Created lazily on first touch, using the application context.
            scaleDetector = new ScaleGestureDetector(StudioLib.getAppContext(), new ScaleListener());
        }
        scaleDetector.onTouchEvent(event);
        // Any event with two or more pointers marks a pinch and skips dragging, so pinching does
        // not pan; the flag is cleared only on ACTION_UP.
        if (event.getPointerCount() > 1) {
        	multiTouch = true;
        	listener.onTransformChanged();
        	return true;
        }
    	float[] touchPoint = new float[] { event.getX(), event.getY() };
        // Undoes the draw transform, rotation first and then mirroring, so touch points live in
        // the unrotated, unmirrored space the offsets use. A drag then moves the image the way the
        // finger moves on screen.
        inverseMatrix.reset();
        inverseMatrix.postRotate(-rotation, bounds.centerX(), bounds.centerY());
        inverseMatrix.postScale(mirrorHorizontal ? -1f : 1f, mirrorVertical ? -1f : 1f, bounds.centerX(), bounds.centerY());
        inverseMatrix.mapPoints(touchPoint);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	touchX = touchPoint[0];
        	touchY = touchPoint[1];
        	break;
        case MotionEvent.ACTION_MOVE:
        	if (!multiTouch) {
        		updateOffset(touchPoint);
        		listener.onTransformChanged();
        	}
        	break;
        case MotionEvent.ACTION_UP:
        	if (!multiTouch) {
        		updateOffset(touchPoint);
        	}
    		multiTouch = false;
    		listener.onTransformChanged();
        	break;
        default:
        }
        return true;
    }

    /**
     * Stretch draws at alpha 200 so the content under the full bitmap shows through; rope draws
     * opaque.
     */
    public void setMode(int mode) {
    	if (this.mode != mode) {
    		if (mode == MODE_STRETCH) {
    			paint.setAlpha(200);
    		} else {
    			paint.setAlpha(255);
    		}
    	}
    	this.mode = mode;
    }

    public void setBounds(RectF bounds) {
    	this.bounds.set(bounds);
    }

    /**
     * A null or recycled bitmap keeps the previous shader, but draw skips drawing in that case.
     */
    public void setBitmap(Bitmap bitmap) {
    	this.bitmap = bitmap;
    	if (bitmap != null && !bitmap.isRecycled()) {
    		shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    	}
    }

    /**
     * Resets the user scale to 1 and centres the fitted bitmap. Bounds 400x200 with a 100x100
     * bitmap in stretch fit 4 give a 400x400 image, so offsetX is 0 and offsetY is -100.
     */
    public void reset() {
        scale = 1;
        listener.onTransformPrepare();
        float scale = calculateFitScale();
        offsetX = (bounds.width() - scale * bitmap.getWidth()) / 2;
        offsetY = (bounds.height() - scale * bitmap.getHeight()) / 2;
        updatePercentFromOffset();
    }

    /**
     * Offsets are rebuilt from the current bounds, so set the bounds before calling this.
     */
    public void restoreState(float scale, float percentX, float percentY) {
    	this.scale = scale;
    	this.percentX = percentX;
    	this.percentY = percentY;
    	applyPercentOffset();
	}

    /**
     * onTransformPrepare runs before every matrix rebuild and before reset; onTransformChanged
     * runs after touch events that change the pinch or drag state.
     */
    public interface TransformListener {
        void onTransformChanged();

        void onTransformPrepare();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each event multiplies the running scale by its incremental factor, then clamps it to
            // the range 0.4 to maxScale.
            scale *= detector.getScaleFactor();
            if (scale < 0.4f) {
               	scale = 0.4f;
            } else if (scale > maxScale) {
            	scale = maxScale;
            }
            return true;
        }
    }
}
