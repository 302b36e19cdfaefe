/*
 * Image view that, when selected is true, draws a frame and then a selection mark over its whole
 * area after the image. The frame paint and the mark drawable are static and shared by all
 * instances. The paint is set up once at class load from application resources, while each
 * constructor reloads the mark and replaces the shared drawable.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.context.StudioLib;
import com.ixlevia.posters.R;

public class GradientListItemPreview extends ImageView {
    private static final int selectedColor = StudioLib.getAppContext().getResources().getColor(R.color.selectionColor);
    private static final int strokeWidth = StudioLib.getAppContext().getResources().getDimensionPixelSize(R.dimen.borderWidth) * 2;
    private static Paint strokePaint = new Paint();
    private static Rect drawingRect = new Rect();
    private static Drawable previewDrawable;
    static {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(selectedColor);
    }
    public boolean selected;

    public GradientListItemPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadDrawable(context);
    }

    private void loadDrawable(Context context) {
        previewDrawable = context.getResources().getDrawable(R.drawable.selectionMark);
    }

    public GradientListItemPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadDrawable(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are reset on every draw because a single shared drawable serves instances of
        // different sizes; the mark is stretched to fill the view.
        if (selected) {
            getDrawingRect(drawingRect);
            canvas.drawRect(drawingRect, strokePaint);
            previewDrawable.setBounds(drawingRect);
            previewDrawable.draw(canvas);
        }
    }
}
