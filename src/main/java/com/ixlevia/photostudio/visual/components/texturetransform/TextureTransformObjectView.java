/*
 * Shows a texture bitmap that the user can pan and pinch-zoom, with an accent-colored outline
 * marking where an object of a given pixel size fits, centered, inside this view. setTexture loads
 * the bitmap from TextureRepository, rotating custom textures by their EXIF orientation. It also
 * fits the object size into the view and passes that rectangle to the TransformController as the
 * area to fill. Layout passes re-run setTexture with the stored values, so the outline follows
 * size changes. Touches go to the controller, whose onTransformChanged callback triggers a redraw.
 */
package com.ixlevia.photostudio.visual.components.texturetransform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.ixlevia.photostudio.utils.ExifOrientationUtils;
import com.ixlevia.photostudio.utils.TextureRepository;

import com.ixlevia.posters.R;

public class TextureTransformObjectView extends View implements TransformController.TransformListener {
    private TransformController controller;

    private final Paint strokePaint = new Paint();
    private final RectF viewRect = new RectF();
    private final RectF objectRect = new RectF();
    private final RectF transformedRect = new RectF();
    private final Matrix matrix = new Matrix();

    private int textureId;
    private int objectWidth;
    private int objectHeight;

    private boolean hidden;

    public TextureTransformObjectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        strokePaint.setColor(getContext().getResources().getColor(R.color.accent));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        controller = new TransformController(this);
        // Mode 1 is non-zero, so the controller fits the bitmap inside the outline, caps zoom at
        // the bitmap's own pixel size, skips its unclipped full-bitmap pass and draws at full
        // alpha.
        controller.setMode(1);
    }

    @Override
    public void onTransformPrepare() {

    }

    @Override
    public void onTransformChanged() {
        invalidate();
    }

    public void setTexture(int id, int objWidth, int objHeight) {
        boolean textureChanged = textureId != id;
        // Comparing viewRect with the current view size makes a layout change count as a size
        // change even when the object size is unchanged. Before the first layout getWidth() is 0,
        // so that early fit is redone later.
        boolean sizeChanged = objectWidth != objWidth || objectHeight != objHeight || viewRect.width() != getWidth() || viewRect.height() != getHeight();

        if (textureChanged) {
            Bitmap bitmap = TextureRepository.getInstance().getTextureBitmap(id);
            if (TextureRepository.isCustomId(id)) {
                // Only custom textures are checked, because their source is a photo file whose
                // EXIF tag may say it must be rotated to display upright.
                int orientation = ExifOrientationUtils.getRotationDegrees(TextureRepository.getInstance().getTexture(id).toPhotoPath());
                if (orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                }
            }

            controller.setBitmap(bitmap);
            textureId = id;
        }

        if (sizeChanged) {
            viewRect.set(0, 0, getWidth(), getHeight());
            objectWidth = objWidth;
            objectHeight = objHeight;
            objectRect.set(0, 0, objWidth, objHeight);
            transformedRect.set(objectRect);
            matrix.reset();
            // CENTER keeps the aspect ratio and centers the result: an object of 1000x500 in a
            // 400x400 view scales by 0.4 to 400x200, so transformedRect becomes (0, 100, 400,
            // 300).
            matrix.setRectToRect(objectRect, viewRect, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(transformedRect);
            controller.setViewRect(transformedRect);
        }

        if (textureChanged || sizeChanged) {
            // Any change to the texture or the size discards the user's pan and zoom and centers
            // the bitmap again.
            controller.resetTransform();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hidden) {
            // Zero offsets, no flips and no rotation, because this view draws the bitmap straight
            // in its own coordinates.
            controller.draw(canvas, 0, 0, false, false, 0);
            canvas.drawRect(transformedRect, strokePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // textureId starts at 0, which is taken to mean no texture has been set yet; otherwise
        // setTexture is replayed so the fitted rectangle matches the new size.
        if (textureId != 0) {
            setTexture(textureId, objectWidth, objectHeight);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always reports the event as handled, so this view keeps receiving the rest of the
        // gesture.
        return controller.handleTouch(event, false, false, 0);
    }
}
