/*
 * Draws a dashed white grid over a rectangle centred in the view. Cells are square, with a side
 * equal to the rectangle width divided by columnCount. lineCount horizontal lines and columnCount
 * vertical lines are drawn, each one cell further from the start. Nothing is drawn while
 * contentRect is null or has zero or negative width or height, and the view redraws when its size
 * changes.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.context.StudioLib;

public class PixelGridView extends View {
    private Rect contentRect;

    /**
     * All of these lines are drawn whatever the height; lines past the view bottom are clipped by
     * the canvas.
     */
    private int lineCount = 25;
    private int columnCount = 6;

    private int cellWidth;
    private int cellHeight;

    private Paint gridPaint = new Paint();

    public PixelGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
    }

    private void initPaint() {
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.WHITE);
        // Dash pattern of 5 on and 5 off with no phase offset.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0)); //at 5px interval
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (contentRect != null && contentRect.width() > 0 && contentRect.height() > 0) {
            // Offsets that centre the rectangle. For example, a view 1080 wide and a rectangle 900
            // wide give startX 90.
            float startX = (getWidth() - contentRect.width()) / 2f;
            float startY = (getHeight() - contentRect.height()) / 2f;

            // Integer division: 900 over 6 columns gives 150-pixel cells, and the height copies
            // the width to keep the cells square.
            cellWidth = contentRect.width() / columnCount;
            cellHeight = cellWidth;
            
            for (int i = 0; i < lineCount; i++) {
                // When the rectangle nearly fills the width (startX of 1 or less), horizontal
                // lines are measured from the view top instead of from startY.
                if (startX > 1) {
                    canvas.drawLine(startX, startY + (i + 1) * cellWidth, getWidth() - startX, startY + (i + 1) * cellWidth, gridPaint);
                } else {
                    canvas.drawLine(startX, (i + 1) * cellWidth, getWidth() - startX, (i + 1) * cellWidth, gridPaint);
                }
            }

            for (int i = 0; i < columnCount; i++) {
                // With horizontal inset, the top end of each vertical line comes from
                // contentRect.top, less startY in landscape and plus startY otherwise.
                if (startX > 1) {
                    if (StudioLib.isLandscape()) {
                        canvas.drawLine(startX + (i + 1) * cellHeight, contentRect.top - startY, startX + (i + 1) * cellHeight, getHeight() - startY, gridPaint);
                    } else {
                        canvas.drawLine(startX + (i + 1) * cellHeight, contentRect.top + startY, startX + (i + 1) * cellHeight, getHeight(), gridPaint);
                    }
                } else {
                    canvas.drawLine(startX + (i + 1) * cellHeight, startY, startX + (i + 1) * cellHeight, getHeight(), gridPaint);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        invalidate();
    }
}
