/*
 * Draws a filled right triangle in one corner of a triangleWidth by triangleHeight box anchored at
 * the view's top-left origin. Attributes are read once in the constructor, and buildPath turns
 * cornerType and the two sizes into a closed Path. onDraw clips the canvas to that path and floods
 * it with the paint. Colour changes go to the paint, not the view background, and setCornerType
 * rebuilds the path, so the path must be rebuilt whenever cornerType or the sizes change.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.posters.R;

public class AddOnCornerView extends View {

    /**
     * Values 0 to 3 pick the corner that holds the right angle; 1 is the default when no attribute
     * is given.
     */
    private int cornerType;

    private Path path;
    /**
     * Triangle legs in pixels; without the attributes both stay 0 and the path encloses no area.
     */
    private int triangleWidth, triangleHeight;

    private Paint paint;

    public AddOnCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public AddOnCornerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        cornerType = 1;
        int color = 0;
        triangleWidth = triangleHeight = 0;

        if (attrs != null) {
            TypedArray a = null;
            try {
                // The default style resource is 0, so only the XML attributes and the defStyleAttr
                // theme value apply.
                a = context.obtainStyledAttributes(attrs, R.styleable.AddOnCornerView, defStyle, 0);
                cornerType = a.getInt(R.styleable.AddOnCornerView_cornerType, 1);
                color = a.getColor(R.styleable.AddOnCornerView_cornerColor, 0);

                triangleWidth = a.getDimensionPixelSize(R.styleable.AddOnCornerView_triangleWidth, 0);
                triangleHeight = a.getDimensionPixelSize(R.styleable.AddOnCornerView_triangleHeight, 0);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        path = new Path();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        buildPath();
    }

    private void buildPath() {
        path.reset();

        // Each case puts the right angle in a different corner: 0 top-left, 1 top-right, 2
        // bottom-left, 3 bottom-right. With width 40 and height 20, case 1 traces (0,0), (40,0),
        // (40,20). A value outside 0 to 3 coming from XML matches no case and leaves the path
        // empty, so nothing is drawn.
        switch (cornerType) {
            case 0:
                path.moveTo(0, 0);
                path.lineTo(0, triangleHeight);
                path.lineTo(triangleWidth, 0);
                path.close();
                break;
            case 1:
                path.moveTo(0, 0);
                path.lineTo(triangleWidth, 0);
                path.lineTo(triangleWidth, triangleHeight);
                path.close();
                break;
            case 2:
                path.moveTo(0, 0);
                path.lineTo(0, triangleHeight);
                path.lineTo(triangleWidth, triangleHeight);
                path.close();
                break;
            case 3:
                path.moveTo(0, triangleHeight);
                path.lineTo(triangleWidth, triangleHeight);
                path.lineTo(triangleWidth, 0);
                path.close();
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clipping to the path and then painting the whole canvas fills exactly the triangle.
        canvas.clipPath(path);
        canvas.drawPaint(paint);
    }

    /**
     * Recolours the triangle instead of the view background, so the area outside the triangle
     * stays uncovered.
     */
    @Override
    public void setBackgroundColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * The id must name a colour resource, because it is resolved with getColor.
     */
    @Override
    public void setBackgroundResource(int id) {
        paint.setColor(getResources().getColor(id));
        invalidate();
    }

    /**
     * Out-of-range values fall back to 1 instead of leaving an empty path.
     */
    public void setCornerType(int cornerType) {
        if (cornerType >= 0 && cornerType <= 3) {
            this.cornerType = cornerType;
        } else {
            this.cornerType = 1;
        }
        buildPath();
        invalidate();
    }

}
