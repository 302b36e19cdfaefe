/*
 * Draws a horizontal progress fill whose width is a percentage of the view, clipped to a rectangle
 * with rounded bottom corners. Color and corner radius come from styled attributes. A layout
 * listener rebuilds the clip path whenever the bounds change, and setProgress sizes the fill
 * rectangle that onDraw paints. In right-to-left layouts the canvas is turned half a turn so the
 * fill grows from the right edge.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.photostudio.utils.CommonUtils;

import com.ixlevia.posters.R;

public class PackProgressView extends View {
    private Path clipPath;
    private Rect progressRect;
    private Paint fillPaint;
    private float[] cornerRadii;
    private RectF bounds;
    private boolean rightToLeft;

    public PackProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public PackProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // In the layout editor init returns before any paint, path or rectangle is created.
        if (isInEditMode()) {
            return;
        }
        int backgroundColor;
        float cornerRadius = 0f;

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.packProgressView, defStyle, 0);
            // With no attrs, or when the attribute is absent, the fill uses the progressColor
            // resource.
            backgroundColor = array.getColor(R.styleable.packProgressView_packProgressViewColor, getResources().getColor(R.color.progressColor));
            cornerRadius = array.getDimension(R.styleable.packProgressView_packProgressViewCornerRadius, 0);
            array.recycle();
        } else {
            backgroundColor = getResources().getColor(R.color.progressColor);
        }

        clipPath = new Path();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(backgroundColor);

        progressRect = new Rect();
        bounds = new RectF();
        cornerRadii = new float[8];
        // Path.addRoundRect reads radii as x,y pairs for top-left, top-right, bottom-right and
        // bottom-left, so indices 4 to 7 round only the bottom corners and the top stays square.
        cornerRadii[4] = cornerRadius;
        cornerRadii[5] = cornerRadius;
        cornerRadii[6] = cornerRadius;
        cornerRadii[7] = cornerRadius;

        // Direction is read once at construction, not on each draw.
        rightToLeft = CommonUtils.isLayoutRtl();

        addOnLayoutChangeListener(this::updateClipPath);
    }

    private void updateClipPath(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
        // The clip covers the whole view in local coordinates, recomputed from the current size on
        // each layout change.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(clipPath);

        super.onDraw(canvas);

        if (rightToLeft) {
            // A 180 degree turn about the center mirrors the fill: a rect from 0 to 74 in a 200
            // pixel view lands at 126 to 200. Vertically nothing changes because the rect spans
            // the full height.
            canvas.rotate(180, getWidth() >> 1, getHeight() >> 1);
        }

        canvas.drawRect(progressRect, fillPaint);
    }

    /**
     * @param progress from 0 to 100
     */
    public void setProgress(int progress) {
        // Returns before layout, so a value set while the height is 0 is dropped and not drawn
        // later.
        int height = getHeight();
        if (height == 0) {
            return;
        }

        // Integer math: progress 37 on a 200 pixel view gives 7400 / 100 = 74 pixels; values
        // outside 0 to 100 are not clamped.
        int width = progress * getWidth() / 100;
        progressRect.set(0, 0, width, getHeight());

        invalidate();
    }
}
