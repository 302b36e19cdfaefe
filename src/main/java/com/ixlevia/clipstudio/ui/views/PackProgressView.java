/*
 * Draws a solid bar in the pack_progress_fill color from the left edge; setProgress sets its width
 * as a percentage of the view width.
 */
package com.ixlevia.clipstudio.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.posters.R;

public class PackProgressView extends View {

    private Paint paint;
    private Rect bounds;

    public PackProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PackProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.pack_progress_fill));

        bounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(bounds, paint);
    }

    /**
     * Values are percentages. Multiplying before dividing keeps precision, so 25 on a 400 px view
     * gives 25 * 400 / 100 = 100 px. Calls made before layout, while the height is 0, are dropped
     * and not replayed.
     */
    public void setProgress(int value) {
        if (getHeight() == 0) return;
        int w = value * getWidth() / 100;


        bounds.set(0, 0, w, getHeight());
        invalidate();
    }
}
