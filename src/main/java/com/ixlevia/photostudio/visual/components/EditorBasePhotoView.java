/*
 * Shows one bitmap inside an image view under a hand-built matrix. The bitmap is fitted to the
 * view and can be panned with one finger when it is larger than the view. While a finger moves,
 * the view can temporarily show the pixels of the photo held by PhotoHolder, and it puts its own
 * pixels back on release. Placement lives in shared fields: zoomScale and the centre point feed
 * updateSizes, which derives the scaled size and edges, and then updateImageRect and updateMatrix
 * copy those into imageBounds and the image matrix. New bitmaps go through setBitmap, which waits
 * for layout before setBitmapInternal measures the fit scale and recomputes placement.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.CommonUtils;

import com.ixlevia.posters.R;

import app.listeners.ViewScaleChangeListener;

public class EditorBasePhotoView extends AppCompatImageView {

    /**
     * Held in a field so the same listener object can be removed again in onDetachedFromWindow; a
     * second method reference would be a separate object.
     */
    protected View.OnLayoutChangeListener layoutChangeListener = this::onLayoutChanged;

    protected ColorPicker colorPicker;
    /**
     * -1 means no zoom chosen yet; calcMinScale replaces it with minScale, as it does any
     * non-finite value or any value below the fit scale.
     */
    protected float zoomScale = -1;
    /**
     * View-space centre of the scaled image; -1 marks it unknown, which makes setBitmapInternal
     * recentre the image.
     */
    protected float centerX = -1;
    protected float centerY = -1;

    /**
     * Centre of the view, recorded the first time it is known and again whenever calcCenter is
     * called with checkFitCenter true.
     */
    protected float fitCenterX  = -1;
    protected float fitCenterY = -1;

    /**
     * Left edge and lower edge of the scaled image in view coordinates: updateSizes sets imageTop
     * to centerY plus half the scaled height, so it holds the bottom, and the top edge is imageTop
     * minus scaledHeight. Both stay -1 until first computed, and drawOverlay draws nothing while
     * imageLeft is -1.
     */
    protected float imageLeft = -1;
    protected float imageTop = -1;

    protected float scaledWidth;
    protected float scaledHeight;
    /**
     * Uniform scale at which the whole drawable fits inside the view, computed in calcMinScale.
     */
    protected float minScale;

    protected int bitmapHeight;
    protected int bitmapWidth;

    protected Matrix matrix;
    protected GuideOverlay viewportRenderer = new GuideOverlay();
    protected RectF imageBounds = new RectF();

    /**
     * True only while a single finger that went down is dragging; a second finger or a lift ends
     * it.
     */
    protected boolean isDragging;
    /**
     * A second finger restores the saved pixels only when both canReset and modified are true.
     */
    protected boolean canReset = true;
    /**
     * True while the bitmap holds its own pixels, false while applyFilterPixels has replaced them
     * with the photo's pixels.
     */
    protected boolean isOriginal = true;
    protected boolean modified;

    /**
     * Measured size seen by the last calcMinScale that got past its early returns;
     * onSizeChangedInternal skips work while the measured size still matches.
     */
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    /**
     * Copy of the bitmap's own pixels, taken before the photo's pixels are written in; null when
     * there is nothing to put back.
     */
    private int[] savedPixels;
    /**
     * -1, -1 means there is no previous touch point for the current drag.
     */
    private final Point lastTouch = new Point();

    private Bitmap placeholderBitmap;
    private final TextPaint textPaint;
    private final String placeholderText;
    private final Rect textBounds;

    private final Paint bitmapPaint;

    /**
     * Forces updateLayoutIfNeeded to recompute even when the cached sizes already look consistent.
     */
    private boolean layoutDirty;

    public EditorBasePhotoView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        colorPicker = new ColorPicker();
        matrix = new Matrix();

        Resources resource = getResources();
        super.setBackgroundColor(CommonUtils.getThemeAttributeValue(context, R.attr.backgroundColor));

        textBounds = new Rect();

        lastTouch.x = -1;
        lastTouch.y = -1;

        textPaint = new TextPaint();
        textPaint.setColor(ContextCompat.getColor(context, R.color.placeholderTextColor));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.placeholderTextSize));

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);

        placeholderBitmap = BitmapUtils.decodeResource(resource, R.drawable.placeholderImage);
        overlayBitmap = BitmapUtils.decodeResource(resource, R.drawable.overlayImage);
        placeholderText = resource.getString(R.string.placeholderText);

        // The MATRIX scale type makes ImageView draw with the matrix passed to setImageMatrix in
        // updateMatrix.
        setScaleType(ScaleType.MATRIX);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        addOnLayoutChangeListener(layoutChangeListener);
    }

    private Bitmap overlayBitmap;

    /**
     * Runs the action now when the view has been laid out and no new layout is pending, so its
     * width and height are settled; otherwise it defers the action to the next layout pass.
     */
    static void whenLaidOut(@NonNull View view, @NonNull Runnable action) {
        if (view.isLaidOut() && !view.isLayoutRequested()) {
            action.run();
        } else {
            addLayoutListenerOnce(view, action);
        }
    }

    private static void addLayoutListenerOnce(@NonNull View view, @NonNull Runnable action) {
        view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(
                    View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                // Removing the listener before running the action limits it to a single call per
                // registration.
                view.removeOnLayoutChangeListener(this);
                action.run();
            }
        });
    }

    private void drawOverlay(Canvas canvas) {
        if (overlayBitmap == null || overlayBitmap.isRecycled() || imageLeft == -1) return;

        // Scales the overlay uniformly to the image's scaled width and draws it from the image's
        // top-left corner; a 600 px wide scaled image and a 300 px overlay give scale 2, so the
        // overlay's height doubles too. Saving and restoring the canvas keeps the translation and
        // scale out of super.onDraw.
        float scale = scaledWidth / overlayBitmap.getWidth();
        canvas.save();
        canvas.translate(imageLeft, imageTop - scaledHeight);
        canvas.scale(scale, scale);
        canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
        canvas.restore();
    }

    private void drawViewport(Canvas canvas) {
        if (viewportRenderer.isVisible()) {
            // Gives the guide overlay the top-left of the scaled image, the zoom and the unscaled
            // bitmap size on every frame, so it follows panning and zooming.
            float dx = centerX - scaledWidth / 2f;
            float dy = centerY - scaledHeight / 2f;
            viewportRenderer.setOffset(dx, dy);
            viewportRenderer.setScale(zoomScale);
            viewportRenderer.setImageSize(bitmapWidth, bitmapHeight);
            viewportRenderer.draw(canvas);
        }
    }

    private void setBitmapOnUi(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    private void onLayoutChanged(final View v, int l, int t, int r, int b,
                                 final int ol, final int ot, final int or, final int ob) {

        // Compares only the new right and bottom edges with the old ones; when both match,
        // placement is left alone.
        boolean sizeChanged = (r != or || b != ob);
        if (!sizeChanged) return;

        onSizeChangedInternal();
    }

    private void applyBitmap(Bitmap bitmap) {
        setBitmapInternal(bitmap, false);
    }

    private void updateLayoutIfNeeded() {
        // The cached scaled size must equal the bitmap size times zoomScale, and the edge check
        // runs only when an overlay bitmap exists. When nothing is stale and layoutDirty is false,
        // placement is kept as is.
        boolean sizeChanged = Float.compare(scaledWidth,  bitmapWidth  * zoomScale) != 0
                || Float.compare(scaledHeight, bitmapHeight * zoomScale) != 0;
        boolean pivotChanged = (overlayBitmap != null) &&
                (Float.compare(imageLeft, centerX - (bitmapWidth * zoomScale) / 2f) != 0
                        || Float.compare(imageTop,  centerY + (bitmapHeight * zoomScale) / 2f) != 0);

        if (!layoutDirty && !sizeChanged && !pivotChanged) return;

        // updateSizes must run first because updateImageRect and updateMatrix read the
        // scaledWidth, scaledHeight, imageLeft and imageTop it writes.
        updateSizes();
        updateImageRect();
        updateMatrix();
        layoutDirty = false;
    }

    public Rect getBounds() {
        // Centre plus or minus half the scaled size, truncated to whole pixels; a 400 x 300 image
        // centred at (500, 400) gives (300, 250, 700, 550).
        final int left = (int) (centerX - scaledWidth / 2);
        final int top = (int) (centerY - scaledHeight / 2);
        final int right = (int) (centerX + scaledWidth / 2);
        final int bottom = (int) (centerY + scaledHeight / 2);
        return new Rect(left, top, right, bottom);
    }

    public int getColor() {
        return colorPicker.getColor();
    }

    @Nullable
    public Bitmap getCurrBitmap() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        // The drawable must be a BitmapDrawable, as set through setImageBitmap, for this cast to
        // succeed.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    public Bitmap getImageBitmap() {
        // Puts the bitmap's own pixels back first when a preview is showing, so callers get the
        // unpreviewed pixels.
        if (!isOriginal) {
            restoreOriginalPixels();
        }
        return getCurrBitmap();
    }

    public RectF getImageBounds() {
        // Returns a copy, so callers cannot change the rectangle the view keeps.
        return new RectF(imageBounds);
    }

    public int getImageHeight() {
        return (int) scaledHeight;
    }

    public int getImageWidth() {
        return (int) scaledWidth;
    }

    public Bitmap getSafeBitmap() {
        Bitmap bitmap = getImageBitmap();
        if (bitmap == null) {
            // With no bitmap shown, an empty bitmap is created and installed. Off the main thread,
            // setBitmap is posted to the view's queue, so the returned bitmap may not be on screen
            // yet.
            bitmap = BitmapUtils.createEmptyBitmap();
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                final Bitmap finalBitmap = bitmap;
                post(() -> setBitmapOnUi(finalBitmap));
            } else {
                setBitmap(bitmap);
            }
        }
        // getImageBitmap has already restored any saved pixels, so the view is marked as showing
        // its own pixels.
        isOriginal = true;
        return bitmap;
    }

    protected void updateImageRect() {
        // Builds the rectangle from the stored edges; top is derived from imageTop, which holds
        // the lower edge.
        imageBounds.left = imageLeft;
        imageBounds.right = imageLeft + scaledWidth;
        imageBounds.top = imageTop - scaledHeight;
        imageBounds.bottom = imageTop;
    }

    public void centerImage() {
        calcCenter(false);
    }

    public void calcCenter(boolean checkFitCenter) {
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;
        // The fit centre is taken only from a positive centre, so a view that has not been sized
        // yet never records 0.
        if (centerX > 0 && centerY > 0 && (fitCenterX == -1 || fitCenterY == -1 || checkFitCenter)) {
            fitCenterX = centerX;
            fitCenterY = centerY;
        }
    }

    public void calcMinScale() {
        // Without a size, the centre is marked unknown (-1), so the next setBitmapInternal
        // recentres the image.
        if (getWidth() == 0 || getHeight() == 0) {
            centerX = -1;
            centerY = -1;
            return;
        }

        if (getDrawable() == null) return;

        // Recorded here so onSizeChangedInternal can later tell whether the size has really
        // changed.
        lastMeasuredWidth = getMeasuredWidth();
        lastMeasuredHeight = getMeasuredHeight();

        float intrinsicWidth = getDrawable().getIntrinsicWidth();
        float intrinsicHeight = getDrawable().getIntrinsicHeight();

        RectF mImageRect = new RectF(0, 0, intrinsicWidth, intrinsicHeight);
        RectF mViewportRect = new RectF(0, 0, getWidth(), getHeight());
        // CENTER fitting gives one uniform scale on both axes; a 2000 x 1000 drawable in a 1000 x
        // 1000 view gets 0.5 in m[0] and m[4], so minScale is 0.5.
        matrix.setRectToRect(mImageRect, mViewportRect, Matrix.ScaleToFit.CENTER);

        float[] m = new float[9];
        matrix.getValues(m);

        minScale = Math.min(m[0], m[4]);
        if (Float.isInfinite(zoomScale)
                || Float.isNaN(zoomScale)
                || Float.compare(zoomScale, -1) == 0
                || zoomScale < minScale) {
            zoomScale = minScale;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops bitmap and pixel references and releases the helpers; afterwards onDraw skips the
        // placeholder when no bitmap is shown.
        overlayBitmap = null;
        placeholderBitmap = null;
        viewportRenderer.release();
        colorPicker.release();
        savedPixels = null;

        removeOnLayoutChangeListener(layoutChangeListener);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = getCurrBitmap();

        if (b != null && !b.isRecycled()) {
            // The overlay goes below the image, super.onDraw paints the bitmap with the image
            // matrix, and then the guides and, when not hidden, the colour picker are drawn on
            // top.
            drawOverlay(canvas);
            super.onDraw(canvas);
            drawViewport(canvas);

            if (!colorPicker.isHidden()) {
                colorPicker.draw(canvas);
            }
        } else if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
            // Text bounds are measured on every frame. The text is centred horizontally using the
            // bounds' right edge as its width and is placed below the placeholder by adding the
            // placeholder's height to half the view height.
            textPaint.getTextBounds(placeholderText, 0, placeholderText.length(), textBounds);
            if (!placeholderBitmap.isRecycled()) {
                canvas.drawBitmap(placeholderBitmap, (getWidth() / 2f) - placeholderBitmap.getWidth() / 2f, (getHeight() / 2f) - placeholderBitmap.getHeight() / 2f, null);
            }
            canvas.drawText(placeholderText,(getWidth() / 2f) - textBounds.right / 2f, (getHeight() >> 1) + placeholderBitmap.getHeight() + textBounds.bottom, textPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The colour picker gets the event first; when it consumes the event, no preview or
        // panning happens.
        if (colorPicker.handleTouch(this, event)) {
            return true;
        }

        // With one finger, the first move swaps in the photo's pixels, and lifting the finger puts
        // the bitmap's own pixels back.
        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (isOriginal) {
                    applyFilterPixels();
                    invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && !isOriginal) {
                restoreOriginalPixels();
                invalidate();
            }
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                // A first finger anchors the drag at its position; a second finger stops dragging
                // and may restore saved pixels.
                if (event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();
                    lastTouch.x = (int) x;
                    lastTouch.y = (int) y;
                    isDragging = true;
                } else if (event.getPointerCount() == 2) {
                    if (modified && canReset) {
                        restoreOriginalPixels();
                    }
                    isDragging = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && isDragging) {
                    // A move is applied only when an anchor exists from the down event.
                    if (lastTouch.x != -1 || lastTouch.y != -1) {
                        // Each axis pans only when the scaled image is larger than the view, and
                        // the centre is clamped so no gap opens at either edge. With a 1000 px
                        // wide view and a 1500 px wide image, centerX stays between 250 and 750,
                        // which keeps the left edge between -500 and 0.
                        if (scaledWidth > getWidth()) {
                            centerX += event.getX() - lastTouch.x;
                            if (centerX - scaledWidth / 2 > 0) {
                                centerX = scaledWidth / 2;
                            }
                            else if (centerX + scaledWidth / 2 < getWidth()) {
                                centerX = getWidth() - scaledWidth / 2;
                            }
                        }

                        if (scaledHeight > getHeight()) {
                            centerY += event.getY() - lastTouch.y;
                            if (centerY - scaledHeight / 2 > 0) {
                                centerY = scaledHeight / 2;
                            }
                            else if (centerY + scaledHeight / 2 < getHeight()) {
                                centerY = getHeight() - scaledHeight / 2;
                            }
                        }
                    }

                    // The anchor moves to the current point, so the next move pans only by the new
                    // difference.
                    lastTouch.x = (int) event.getX();
                    lastTouch.y = (int) event.getY();
                    // Marked dirty so the matrix is rebuilt with the new centre even though the
                    // scaled size has not changed.
                    layoutDirty = true;
                    updateLayoutIfNeeded();
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                lastTouch.x = -1;
                lastTouch.y = -1;
                isDragging = false;
                break;
        }

        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    public void onSizeChangedInternal() {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Does nothing while the measured size matches the one recorded by calcMinScale.
        if (w == lastMeasuredWidth && h == lastMeasuredHeight) return;

        // On a real size change, the zoom is reset to the new fit scale and both centres to the
        // new view centre, and then placement is rebuilt.
        calcMinScale();
        calcCenter(true);
        zoomScale = minScale;
        layoutDirty = true;
        updateLayoutIfNeeded();
        invalidate();
    }

    public void applyFilterPixels() {
        isOriginal = false;
        // Reads the photo kept by PhotoHolder; when no bitmap is shown yet, a copy of that photo
        // is installed instead and no pixels are saved.
        Bitmap filterBitmap = PhotoHolder.getInstance().getPhoto().getBitmap();
        Bitmap b = getCurrBitmap();
        if (b == null) {
            setBitmap(BitmapUtils.copyBitmap(filterBitmap));
            return;
        }

        // The photo's pixels are written with the photo's own width as the row stride, so the
        // photo and the shown bitmap are expected to have the same size.
        int[] newPixels = new int[filterBitmap.getWidth() * filterBitmap.getHeight()];

        // keep the shown pixels so that they can be put back later
        if (savedPixels == null || savedPixels.length != b.getWidth() * b.getHeight()) {
            // A buffer that already has the right size is kept, so repeated previews never
            // overwrite the saved pixels with already previewed ones.
            savedPixels = new int[b.getWidth() * b.getHeight()];
            b.getPixels(savedPixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        }

        filterBitmap.getPixels(newPixels, 0, filterBitmap.getWidth(), 0, 0, filterBitmap.getWidth(), filterBitmap.getHeight());
        b.setPixels(newPixels, 0, filterBitmap.getWidth(), 0, 0, filterBitmap.getWidth(), filterBitmap.getHeight());
        invalidate();
    }

    public void restoreOriginalPixels() {
        // Does nothing when no pixels were saved; otherwise it writes them back and drops the
        // buffer so they are restored only once, and postInvalidate allows the call from any
        // thread.
        if (savedPixels != null) {
            isOriginal = true;
            Bitmap b = getCurrBitmap();
            if (b != null) {

                b.setPixels(savedPixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                savedPixels = null;
                postInvalidate();
            }
        }
    }

    public void setBitmapInternal(Bitmap bitmap, boolean animated) {
        if (bitmap == null) return;
        Bitmap prev = getCurrBitmap();

        // An unknown centre or an animated change recentres the image and clears zoomScale to -1,
        // so calcMinScale picks the fit scale.
        if (centerX == -1 || centerY == -1 || animated) {
            centerImage();
            zoomScale = -1;
        }

        if (bitmap != prev) {
            // Saved preview pixels belong to the previous image content.
            savedPixels = null;
            // Only a change of dimensions forces a full recompute; a same-size bitmap leaves that
            // to the stale checks in updateLayoutIfNeeded.
            boolean sizeChanged = bitmapHeight != bitmap.getHeight() || bitmapWidth != bitmap.getWidth();
            if (sizeChanged) {
                layoutDirty = true;
                bitmapHeight = bitmap.getHeight();
                bitmapWidth = bitmap.getWidth();
            } else {
                layoutDirty = false;
            }

            if (prev != null && !prev.isRecycled()) {
                // When the old bitmap is alive, mutable and the same size, both bitmaps go to
                // BitmapUtils.copyBitmapPixels and the existing drawable is kept; otherwise the
                // new bitmap replaces the drawable.
                if (prev.getWidth() == bitmap.getWidth() && prev.getHeight() == bitmap.getHeight() && prev.isMutable()) {
                    BitmapUtils.copyBitmapPixels(bitmap, prev, null);
                } else {
                    super.setImageBitmap(bitmap);
                }
            } else {
                super.setImageBitmap(bitmap);
            }

            calcMinScale();
            updateLayoutIfNeeded();
            invalidate();
        } else {
            // Setting the same bitmap again only refreshes the fit scale.
            calcMinScale();
        }

        // getSafeBitmap also restores any saved pixels and marks the view original before the
        // guide overlay gets the bitmap width.
        bitmap = getSafeBitmap();
        viewportRenderer.setBitmapWidth(bitmap.getWidth());
    }

    public void setBitmap(Bitmap bitmap) {
        // Deferred until layout so that calcCenter and calcMinScale see the real view size.
        whenLaidOut(this, () -> applyBitmap(bitmap));
    }

    public void setColorPickerListener(final ColorPicker.ColorPickerListener listener) {
        colorPicker.setListener(listener);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setOnViewScaleChangeListener(ViewScaleChangeListener viewScaleChangeListener) {
    }

    protected void updateMatrix() {
        matrix.reset();
        // Scales about the origin, then moves the scaled image so its top-left sits at the centre
        // minus half the scaled size; an 800 x 600 bitmap at zoom 0.5 centred at (500, 400) is
        // translated by (300, 250).
        matrix.preScale(zoomScale, zoomScale);
        matrix.postTranslate(centerX - scaledWidth / 2, centerY - scaledHeight / 2);
        setImageMatrix(matrix);
    }

    protected void updateSizes() {
        // Derives the scaled size and edges from zoomScale and the centre; updateImageRect and
        // updateMatrix read these results.
        scaledWidth = bitmapWidth * zoomScale;
        scaledHeight = bitmapHeight * zoomScale;
        imageLeft = centerX - scaledWidth / 2;
        imageTop = centerY + scaledHeight / 2;
    }
}
