/*
 * Shows a horizontal color bar built by ColorUtils with a round thumb; dragging or releasing on it
 * picks the palette entry under the finger and reports it to a listener. The bar pixels go into a
 * bitmap once the view has a width, from a one-shot global layout listener or on reattach. They
 * are dropped on detach, and onDraw paints nothing until they exist. The thumb position and
 * selected color are kept in step: a color set from outside moves the thumb, and touches map the
 * thumb position back to a palette index.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixlevia.photostudio.utils.ColorUtils;

import com.ixlevia.posters.R;

public class PaletteScrollbar extends View {
    private Paint paint;

    private Path clipPath;

    /**
     * Null means the bar is not built; onDraw and onAttachedToWindow test it.
     */
    private int[] barPixels;
    private Bitmap barBitmap;

    private int thumbRadius;
    private int barHeight;
    private int barWidth;
    private int horizontalPadding;
    private int outerMargin;

    /**
     * Thumb center in view pixels, kept between thumbRadius and thumbRadius plus barWidth.
     */
    private float thumbX;
    /**
     * 0 counts as no selection, which puts the thumb at the bar's middle.
     */
    private int selectedColor;

    private OnColorSelectedListener listener;

    public PaletteScrollbar(Context context) {
        super(context);
        init();
    }

    public PaletteScrollbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        thumbRadius = getResources().getDimensionPixelSize(R.dimen.paletteThumbRadius);
        barHeight = getResources().getDimensionPixelSize(R.dimen.paletteBarHeight);
        horizontalPadding = getResources().getDimensionPixelSize(R.dimen.paletteHorizontalPadding);
        outerMargin = getResources().getDimensionPixelSize(R.dimen.paletteOuterMargin);

        clipPath = new Path();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout can run at width 0; the listener stays registered until a nonzero width
                // arrives, then removes itself so the bar is built once.
                if (getWidth() == 0) {
                    return;
                }

                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateBitmap();
                updateClipPath();
            }
        });
    }

    private void updateClipPath() {
        // A corner radius of half the bar height gives pill-shaped ends. Coordinates are relative
        // to the bar because onDraw translates by the padding before clipping.
        float radius = getResources().getDimensionPixelSize(R.dimen.paletteBarHeight) / 2f;
        float barTop = (getHeight() - barHeight) / 2f;
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, barTop, barWidth, barTop + barHeight), radius, radius, Path.Direction.CW);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;

        if (selectedColor != 0) {
            // Maps the palette position to a thumb center in proportion: with barWidth 300, 30
            // colors and position 10 the thumb sits at thumbRadius + 100. Results outside the bar
            // clamp to its ends. Before layout barWidth is 0, so the thumb stays at thumbRadius
            // until updateBitmap recomputes it.
            float colorPos = ColorUtils.indexOfColor(color);

            thumbX = thumbRadius + colorPos * barWidth / ColorUtils.getColorCount();
            if (thumbX < thumbRadius) {
                thumbX = thumbRadius;
            } else if (thumbX > thumbRadius + barWidth) {
                thumbX = thumbRadius + barWidth;
            }
        } else {
            thumbX = thumbRadius + barWidth / 2f;
        }

        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private void updateBitmap() {
        // Bar width excludes the padding on both sides.
        barWidth = getWidth() - horizontalPadding * 2;
        if (barWidth == 0) {
            return;
        }

        if (barHeight == 0) {
            return;
        }

        int size = barWidth * barHeight;

        // The same mapping is repeated here because barWidth has just changed.
        if (selectedColor != 0) {
            float colorPos = ColorUtils.indexOfColor(selectedColor);

            thumbX = thumbRadius + colorPos * barWidth / ColorUtils.getColorCount();
            if (thumbX < thumbRadius) {
                thumbX = thumbRadius;
            } else if (thumbX > thumbRadius + barWidth) {
                thumbX = thumbRadius + barWidth;
            }
        } else {
            thumbX = thumbRadius + barWidth / 2f;
        }

        // A new bitmap is created on every call.
        barBitmap = Bitmap.createBitmap(barWidth, barHeight, Bitmap.Config.ARGB_8888);

        // The pixel array is regenerated only when it is missing or its size changed.
        if (barPixels == null || barPixels.length != size) {
            barPixels = new int[size];
            ColorUtils.fillColorPixels(barPixels, barWidth, barHeight);
            barBitmap.setPixels(barPixels, 0, barWidth, 0, 0, barWidth, barHeight);

            // Converts the thumb back to an index to pick the color actually on the bar; a
            // centered thumb on a 300 pixel bar with 30 colors gives 150 * 30 / 300 = 15.
            int index = (int) ((thumbX - thumbRadius) * ColorUtils.getColorCount() / barWidth);
            if (index >= 0 && index < ColorUtils.getColorCount()) {
                selectedColor = ColorUtils.colorAt(index);
            }

            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Detach cleared the pixels; a nonzero width means layout already happened, so the bar is
        // rebuilt right away instead of waiting for the layout listener.
        if (barPixels == null && getWidth() != 0) {
            updateBitmap();
            updateClipPath();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dropping the references on detach lets the bitmap and pixel array be freed while the
        // view is off screen.
        barPixels = null;
        barBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (barPixels == null) {
            return;
        }

        float barTop = (getHeight() - barHeight) / 2f;

        // Translate and clip sit inside save and restore, so the thumb below is drawn in unshifted
        // coordinates and is not clipped to the bar.
        canvas.save();
        canvas.translate(horizontalPadding, 0);
        canvas.clipPath(clipPath);
        canvas.drawBitmap(barBitmap, 0, barTop, null);
        canvas.restore();

        float cx = thumbX;

        // A white disc outerMargin wider than the thumb is drawn first, and the selected color
        // disc on top of it forms a ring.
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, getHeight() / 2f, thumbRadius + outerMargin, paint);

        paint.setColor(selectedColor);
        canvas.drawCircle(cx, getHeight() / 2f, thumbRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The minimum height fits the thumb and its ring on both sides; radius 12 and margin 3
        // give 30.
        int minSize =  thumbRadius * 2 + outerMargin * 2;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.makeMeasureSpec(minSize, heightMode);

        setMeasuredDimension(widthMeasureSpec, heightSize);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only move and up select a color; down falls through, but returning true keeps the
        // gesture coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                if (x < thumbRadius) {
                    x = thumbRadius;
                } else if (x > thumbRadius + barWidth) {
                    x = thumbRadius + barWidth;
                }
                // At the right end, (x - thumbRadius) equals barWidth and the index equals the
                // color count, one past the last entry, so the clamp below maps it to the last
                // color.
                int index = (int) ((x - thumbRadius) * ColorUtils.getColorCount() / barWidth);
                if (index < 0) {
                    index = 0;
                } else if (index >= ColorUtils.getColorCount()) {
                    index = ColorUtils.getColorCount() - 1;
                }

                thumbX = x;
                selectedColor = ColorUtils.colorAt(index);

                // The listener is called on every move, not only on release.
                if (listener != null) {
                    listener.onColorSelected(selectedColor);
                }

                invalidate();
                break;
        }

        return true;
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
