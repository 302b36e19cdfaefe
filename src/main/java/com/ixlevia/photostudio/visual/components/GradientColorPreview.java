/*
 * Plain view that draws a frame around its whole drawing area, on top of its normal content, when
 * its public selected flag is true. The frame paint is static and shared by every instance; it is
 * set up once when the class loads from application resources, with a stroke twice the border
 * dimension.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.context.StudioLib;
import com.ixlevia.posters.R;

public class GradientColorPreview extends View {
    private static final int selectedColor = StudioLib.getAppContext().getResources().getColor(R.color.selectionColor);
    private static final int strokeWidth = StudioLib.getAppContext().getResources().getDimensionPixelSize(R.dimen.borderWidth) * 2;
    private static Paint strokePaint = new Paint();
    static {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(selectedColor);
    }
    private static Rect drawingRect = new Rect();
    public boolean selected;

    public GradientColorPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientColorPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The static drawingRect is a scratch rectangle shared by every instance and refilled
        // before each use.
        if (selected) {
            getDrawingRect(drawingRect);
            canvas.drawRect(drawingRect, strokePaint);
        }
    }
}
