/*
 * Adds a touch ripple and optional rounded clipping to a view that forwards its touch events to
 * onTouch and calls clip and drawRipple from its own drawing. A press records the touch point and
 * animates the circle's radius, redrawing the view on each frame. A short, still release inside
 * the view becomes a click on a visible clickableChild, on the enclosing RecyclerView item, or on
 * the view itself. Any release or cancel then stops the ripple.
 */
package com.ixlevia.photostudio.visual.components;

import android.animation.ValueAnimator;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.utils.CommonUtils;

import com.ixlevia.posters.R;

public class RippleEffect {

    private final View view;
    /**
     * Set once, after the first global layout, from whether the view contains a child with the
     * clickableChild id.
     */
    private boolean hasClickableChild;
    private int touchSlop;
    private final int cornerRadius;

    private ValueAnimator animator;
    private float touchX, touchY;
    private float radius = 100f;
    private boolean rippling;

    private Paint ripplePaint;
    private Path clipPath;
    private RectF clipRect;

    public RippleEffect(View target) {
        this(target, 0);
    }

    public RippleEffect(View target, int cornerRadius) {
        view = target;
        this.cornerRadius = cornerRadius;
        init();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
        }
    }

    private void init() {
        clipPath = new Path();
        clipRect = new RectF();

        ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ripplePaint.setColor(CommonUtils.getThemeColor(view.getContext(), R.attr.rippleColor));
        ripplePaint.setMaskFilter(new BlurMaskFilter(view.getResources().getDimensionPixelSize(R.dimen.rippleBlurRadius), BlurMaskFilter.Blur.NORMAL));

        // The distance allowed between press and release for the touch still to count as a click,
        // three times the base dimension.
        touchSlop = view.getResources().getDimensionPixelSize(R.dimen.touchSlopBase) * 3;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the child lookup runs only after the first layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                hasClickableChild = view.findViewById(R.id.clickableChild) != null;
            }
        });
    }

    /**
     * Compares the release point in screen coordinates with the view's on-screen rectangle; a view
     * at (40, 100) sized 200 by 80 accepts raw points from (40, 100) up to but not including (240,
     * 180).
     */
    private boolean isInsideView(MotionEvent event) {
        Rect rect = new Rect();
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int left = location[0];
        int top = location[1];
        rect.set(left, top, left + view.getWidth(), top + view.getHeight());

        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    private void updateRadius(ValueAnimator animation) {
        radius = (float) animation.getAnimatedValue();
        view.invalidate();
    }

    private void startRipple() {
        // The radius grows from zero to twice the larger side, so a 200 by 80 view ends at 400,
        // which covers the whole view from any touch point inside it.
        animator = ValueAnimator.ofFloat(0f, Math.max(view.getWidth(), view.getHeight()) * 2);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(this::updateRadius);
        animator.start();
    }

    public void clip(Canvas canvas) {
        updateClipPath();
        if (!clipPath.isEmpty()) {
            canvas.clipPath(clipPath);
        }
    }

    public void drawRipple(Canvas canvas) {
        if (rippling) {
            canvas.drawCircle(touchX, touchY, radius, ripplePaint);
        }
    }

    public boolean onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                rippling = true;
                startRipple();
                view.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                long diff = event.getEventTime() - event.getDownTime();
                // A click needs the press to last under 400 ms, the release to land on the view,
                // and each axis to move less than touchSlop.
                if (diff < 400 && isInsideView(event) && Math.abs(touchX - event.getX()) < touchSlop && Math.abs(touchY - event.getY()) < touchSlop) {
                    boolean isClicked = false;

                    // The child is clicked only when it is visible, and its performClick result
                    // decides whether the click is also passed on.
                    if (hasClickableChild) {
                        View childView = view.findViewById(R.id.clickableChild);
                        if (childView.getVisibility() == View.VISIBLE) {
                            isClicked = childView.performClick();
                        }
                    }

                    if (!isClicked) {
                        // Inside a RecyclerView, the click goes to the item view that holds this
                        // view rather than to this view.
                        ViewParent parent = view.getParent();
                        if (parent instanceof RecyclerView) {
                            RecyclerView recyclerView = (RecyclerView) parent;
                            View child = recyclerView.getLayoutManager().findContainingItemView(view);

                            if (child != null) {
                                child.performClick();
                            }
                        } else {
                            view.performClick();
                        }
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Every release, click or not, falls through to here, ending the animation,
                // clearing the pressed state and hiding the circle.
                cancelAnimator();
                view.setPressed(false);
                rippling = false;
                radius = 100;
                view.invalidate();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * The rounded path is built only when cornerRadius is positive and the view already has a
     * size; once built it is kept, so later size changes do not rebuild it.
     */
    public void updateClipPath() {
        if (cornerRadius > 0 && clipPath.isEmpty()) {
            clipRect.set(0, 0, view.getWidth(), view.getHeight());
            if (!clipRect.isEmpty()) {
                clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
            }
        }
    }
}
