/*
 * Draws a press highlight over an image: on touch-down a filled circle in the theme's reveal color
 * grows from the finger position, or the whole view is covered when the circle style is off, and
 * the highlight is removed on release or cancel. The view is its own touch listener. Each event
 * goes first to a gesture detector that flags long presses; the switch in onTouch then updates the
 * touch point, starts or cancels the radius animator and redraws. Clicks are raised by hand on
 * release, so a long press or a release outside the view does not also count as a click.
 */
package com.ixlevia.photostudio.visual.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixlevia.photostudio.utils.CommonUtils;

import com.ixlevia.posters.R;

@Deprecated
public class ImageReveal extends AppCompatImageView implements View.OnTouchListener {
    private float touchX;
    private float touchY;
    private boolean revealing;
    private Paint paint;

    /**
     * Radius restored after each release or cancel; setRadius changes it.
     */
    private float defaultRadius = 50f;
    /**
     * Radius used for the circle; the animator drives it while a press is active.
     */
    private float radius = 50f;
    private boolean circleShape;

    /**
     * Set by the detector's long-press callback and cleared on each touch-down; while set, the
     * release does not fire a click.
     */
    private boolean longPressed;
    private GestureDetector gestureDetector;

    private ValueAnimator animator;

    /**
     * The animator stays null until the first touch-down creates one, hence the null check.
     */
    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public ImageReveal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public ImageReveal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = null;
        try {
            array = context.obtainStyledAttributes(attrs, R.styleable.imageReveal, defStyleAttr, 0);
            // The circle style is the default when the attribute is absent; the finally block
            // recycles the array whenever it was obtained.
            circleShape = array.getBoolean(R.styleable.imageReveal_imageRevealCircle, true);
        } finally {
            if (array != null) {
                array.recycle();
            }
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(CommonUtils.getThemeAttributeValue(context, R.attr.revealColor));

        // Only long press is overridden, so the detector is used just to time long presses and
        // raise the long click.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                longPressed = true;
                performLongClick();
            }
        });

        // onTouch consumes every event by returning true, so normal click handling never runs and
        // clicks come only from performClick on ACTION_UP.
        setOnTouchListener(this);
    }

    private void updateRadius(ValueAnimator animation) {
        radius = (float) animation.getAnimatedValue();
        invalidate();
    }

    private void startAnimation() {
        // The radius animates from 0 to twice the larger side so the circle covers the view from
        // any touch point; a 300 by 200 view animates 0 to 600. Each touch-down builds a new
        // animator and replaces the reference.
        animator = ValueAnimator.ofFloat(0f, 2 * Math.max(getWidth(), getHeight()));
        // The acceleration makes the circle grow slowly at first and faster later.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(this::updateRadius);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // skip drawing when the bitmap is missing or already recycled
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
        }

        // The image is drawn first so the highlight lands on top of it.
        super.onDraw(canvas);

        if (revealing) {
            if (circleShape) {
                canvas.drawCircle(touchX, touchY, radius, paint);
            } else {
                // The rectangle style ignores the radius and touch point and covers the whole
                // view.
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event before the switch, so it receives the down that starts
        // long-press timing.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                revealing = true;
                longPressed = false;
                startAnimation();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelAnimator();
                revealing = false;
                // Resetting here leaves the next draw at the default radius; the next touch-down
                // restarts the animation from 0.
                radius = defaultRadius;
                break;
            case MotionEvent.ACTION_UP:
                touchX = event.getX();
                touchY = event.getY();
                // A click fires only when the release is inside the view and no long press
                // happened; a release at (-5, 10) on a 100 pixel wide view fires nothing.
                if (new RectF(0, 0, v.getWidth(), v.getHeight()).contains(touchX, touchY) && !longPressed) {
                    performClick();
                }
                cancelAnimator();
                revealing = false;
                radius = defaultRadius;
                break;
            default:
                break;
        }

        // Runs for every action, moves included, so the overlay state is redrawn each time.
        invalidate();
        return true;
    }

    /**
     * Sets both the default and the current radius; during an active press the next animation
     * frame overwrites the current radius.
     */
    public void setRadius(float pixels) {
        defaultRadius = pixels;
        radius = defaultRadius;
    }
}
