/*
 * Custom Android view that paints the DrawingShape set through setItem, in that call's colour,
 * each time it draws itself.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import drawing.DrawingShape;

public class NavigationItemDrawing extends View {
    private DrawingShape item;
    private float scaleX = 1;
    private float scaleY = 1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NavigationItemDrawing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the shape and sets the colour that every later draw uses.
     */
    public void setItem(DrawingShape item, int color) {
        this.item = item;
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until setItem supplies a shape, only the base View drawing happens.
        if (item != null) {
            item.draw(canvas, paint, scaleX, scaleY);
        }

    }
}
