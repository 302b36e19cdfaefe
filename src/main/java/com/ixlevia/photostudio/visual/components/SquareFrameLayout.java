/*
 * Frame layout that measures both sides from one MeasureSpec so it comes out square.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Measures as a square using the smaller non-zero spec
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Specs are compared as raw ints, mode bits included, and a spec of 0 is UNSPECIFIED with
        // size 0, so the other spec is used. With both EXACTLY, width 300 and height 500 give 300
        // by 300.
        if (widthMeasureSpec == 0) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else if (heightMeasureSpec == 0) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else if (widthMeasureSpec < heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }
}
