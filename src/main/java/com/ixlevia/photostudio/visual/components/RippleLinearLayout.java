/*
 * Linear layout whose RippleEffect gets its corner radius from the cornerRadius attribute. The
 * helper clips and overlays each draw and takes over touch dispatch, while squareMode ties height
 * to the width spec.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ixlevia.posters.R;

public class RippleLinearLayout extends LinearLayout {
    private RippleEffect ripple;
    private boolean squareMode;

    public RippleLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

  private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    final var attributes = context.obtainStyledAttributes(attrs, R.styleable.RippleLinearLayout, defStyleAttr, 0);

    // Without the attribute, the radius falls back to R.dimen.corner_radius.
    final int cornerRadius = attributes.getDimensionPixelSize(R.styleable.RippleLinearLayout_cornerRadius, getResources().getDimensionPixelSize(R.dimen.corner_radius));
    squareMode = attributes.getBoolean(R.styleable.RippleLinearLayout_squareMode, false);
    // Recycled once both values are read; the array cannot be used afterward.
    attributes.recycle();

    ripple = new RippleEffect(this, cornerRadius);
  }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Order matters: clip, children, then ripple, so the children stay inside the rounded edge
        // and the ripple covers them.
        ripple.clip(canvas);
        super.dispatchDraw(canvas);
        ripple.drawRipple(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch event is answered by the helper alone.
        return ripple.onTouch(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (squareMode) {
            // With squareMode the height spec is ignored: a width of exactly 120px measures 120 by
            // 120.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
