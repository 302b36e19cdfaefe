/*
 * Tooltip-style panel that walks through numbered help steps. Each step can show an image and a
 * text resource, move to a stored position, and draw triangular arrows pointing out from its
 * edges. Callers register arrows with addTopPoint or addSidePoint, positions with setStepPosition,
 * and content with setImageIds or setTextIds, which also grow the row of step dots. nextStep then
 * advances, re-lays out the panel and, after the next layout pass, reports the step to a
 * HelpViewListener. A tap anywhere advances; the close button jumps past the last step so the
 * panel reports closing.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import com.ixlevia.posters.R;
import app.context.StudioLib;
import com.ixlevia.photostudio.utils.RtlUtils;

import java.util.ArrayList;

public class HelpView extends RelativeLayout implements View.OnClickListener {
    private Paint backgroundPaint;
    private Paint shadowPaint;

    private Guideline guideline;
    private TextView titleView;
    private ImageView imageView;
    private LinearLayout pointsView;

    private int height;
    private int width;

    /**
     * Arrow half-width and depth in pixels. The panel body is inset by this on every side so the
     * arrows fit in the margin.
     */
    private int arrowSize;
    private int defaultHeight;

    /**
     * Arrows keyed by step number. A top or bottom arrow stores its x in pixels with y 0. A side
     * arrow stores y as a fraction of the view height, so a y of 0 is what marks the top or bottom
     * kind in dispatchDraw.
     */
    private SparseArray<ArrayList<CustomPoint>> pointsByStep = new SparseArray<>();
    private SparseArray<Point> stepPositions = new SparseArray<>();
    /**
     * Object handed to onStepShown for each step; a missing key yields null.
     */
    private SparseArray<Object> stepData = new SparseArray<>();
    /**
     * Optional width override per step. Integer.MIN_VALUE as the lookup default means the step has
     * no override.
     */
    private SparseIntArray stepWidths = new SparseIntArray();
    /**
     * A true entry for a step keeps a centered step at its stored top margin, without the
     * centering offset.
     */
    private SparseBooleanArray stepFlags = new SparseBooleanArray();

    private HelpViewListener listener;

    private int[] imageIds, textIds;

    /**
     * Number of steps already shown. After nextStep it is the 1-based number of the step on
     * screen, and it keys the per-step maps.
     */
    private int step;
    /**
     * Largest length seen among the image and text id arrays; it stays 0 until either array is
     * set.
     */
    private int stepCount;

    public HelpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HelpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.help_view_layout, this);
        
        // A hosting context that implements the listener becomes the default; setListener can
        // replace it.
        if (context instanceof HelpViewListener) {
            listener = (HelpViewListener) context;
        }
        
        guideline = findViewById(R.id.guideline);
        titleView = findViewById(R.id.textView);
        imageView = findViewById(R.id.imageView);

        pointsView = findViewById(R.id.pointsView);

        findViewById(R.id.closeBtn).setOnClickListener(this);

        defaultHeight = getResources().getDimensionPixelSize(R.dimen.help_view_height);
        arrowSize = getResources().getDimensionPixelSize(R.dimen.help_view_arrow_size);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.help_view_bg_color));

        shadowPaint = new Paint();
        shadowPaint.setAlpha(128);
        // Half-alpha paint whose outer blur draws a soft edge only outside each shape it fills.
        shadowPaint.setMaskFilter(new BlurMaskFilter(2.5f * getResources().getDimensionPixelSize(R.dimen.one_dp), BlurMaskFilter.Blur.OUTER));

        setClickable(true);

        // Software layer rendering lets the blur mask filter on shadowPaint take effect.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Registers an arrow at pixel x on the top edge (isTop true) or the bottom edge for the given
     * step. The list is created on first use and stored under the step key.
     */
    public void addTopPoint(int x, int step, boolean isTop) {
        CustomPoint point = new CustomPoint(x, 0);
        point.setTop(isTop);

        ArrayList<CustomPoint> points = pointsByStep.get(step);
        if (points == null) {
            points = new ArrayList<>();
        }
        points.add(point);

        pointsByStep.put(step, points);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Order matters: shadow rectangle, then each arrow's shadow and fill, then the body fill
        // over the arrows' inner bases, then the children. This lets the body hide the shadow
        // where the arrows join it.
        canvas.drawRect(arrowSize, arrowSize, width - arrowSize, height - arrowSize, shadowPaint);

        if (pointsByStep.size() > 0 && pointsByStep.get(step) != null) {
            for (CustomPoint point : pointsByStep.get(step)) {
                Path arrow = new Path();

                // For a y of 0 the tip sits on the outer edge and the base lies arrowSize inward.
                // For example, x 100 and size 10 give a tip at (100,0) and a base from (90,10) to
                // (110,10).
                if (point.y == 0) {
                    if (point.isTop()) {
                        arrow.moveTo(point.x, 0);
                        arrow.lineTo(point.x - arrowSize, arrowSize);
                        arrow.lineTo(point.x + arrowSize, arrowSize);
                    } else {
                        arrow.moveTo(point.x, height);
                        arrow.lineTo(point.x - arrowSize, height - arrowSize);
                        arrow.lineTo(point.x + arrowSize, height - arrowSize);
                    }
                } else {
                    // Side arrows turn the stored fraction back into pixels with the current
                    // height.
                    float y = point.y * height;
                    if (point.isLeft()) {
                        arrow.moveTo(0, y);
                        arrow.lineTo(arrowSize, y - arrowSize);
                        arrow.lineTo(arrowSize, y + arrowSize);
                    } else {
                        arrow.moveTo(width, y);
                        arrow.lineTo(width - arrowSize, y - arrowSize);
                        arrow.lineTo(width - arrowSize, y + arrowSize);
                    }
                }

                arrow.close();

                canvas.drawPath(arrow, shadowPaint);
                canvas.drawPath(arrow, backgroundPaint);
            }
        }

        canvas.drawRect(arrowSize, arrowSize, width - arrowSize, height - arrowSize, backgroundPaint);
        super.dispatchDraw(canvas);
    }

    /**
     * Stores y as a fraction of the height from the last onMeasure, so the arrow keeps its
     * relative position if the height changes later.
     */
    public void addSidePoint(int y, int step, boolean isLeft) {
        CustomPoint point = new CustomPoint(0, (float) y / height);
        point.setLeft(isLeft);

        ArrayList<CustomPoint> points = pointsByStep.get(step);
        if (points == null) {
            points = new ArrayList<>();
        }
        points.add(point);

        pointsByStep.put(step, points);
    }

    /**
     * Shows or hides the image and text for a step, with -1 meaning none. It then returns this
     * view's own layout params, mutated. When nextStepPositions is null, margins, width and height
     * are left as they were.
     */
    public LayoutParams updateLayoutParams(int imageId, int textId, int nextStep, Point nextStepPositions) {
        // Text-only steps are centered and sized to fit the title instead of taking the default
        // height.
        boolean isCentered = imageId == -1 && textId != -1;

        if (imageId == -1) {
            imageView.setVisibility(GONE);
            // With no image the guideline moves to 0 so the text gets the full width; an image
            // splits it in half.
            guideline.setGuidelinePercent(0);
        } else {
            guideline.setGuidelinePercent(0.5F);
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(imageId);
        }

        if (textId == -1) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(textId);
            titleView.forceLayout();
        }

        LayoutParams params = (LayoutParams) getLayoutParams();

        if (nextStepPositions != null) {
            params.leftMargin = nextStepPositions.x;
            params.topMargin = nextStepPositions.y;
            if (RtlUtils.isRtlSupported()) {
                params.setMarginStart(nextStepPositions.x);
            }

            // The MIN_VALUE default marks a step with no width override, so the current width
            // stays.
            if (stepWidths.get(nextStep, Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                params.width = stepWidths.get(nextStep);
            }

            int minHeight;

            if (isCentered) {
                // Four arrow sizes plus the title's last laid-out height. For example, a title of
                // 60 and an arrow size of 10 give 100.
                minHeight = 4 * arrowSize + titleView.getHeight();

                // Unless the step is flagged, the space left against the default height pushes the
                // panel down to centre it. For example, a default of 300 and a minHeight of 100
                // move it 200 down, or 100 when halved in landscape.
                if (!stepFlags.get(nextStep, false)) {
                    int tempHeight = getResources().getDimensionPixelSize(R.dimen.help_view_height) - minHeight;

                    if (StudioLib.isLandscape()) {
                        ArrayList<CustomPoint> points = pointsByStep.get(nextStep);
                        boolean isRight = true;

                        if (points != null && !points.isEmpty()) {
                            CustomPoint point = points.get(0);

                            // A first arrow with nonzero x that is not on the top edge, which is a
                            // bottom arrow, keeps the full offset. Any other first arrow, or none
                            // at all, halves it.
                            if (point.x != 0 && !point.isTop()) {
                                isRight = false;
                            }
                        }

                        if (isRight) {
                            tempHeight >>= 1;
                        }
                    }

                    params.topMargin += tempHeight;
                }
            } else {
                minHeight = defaultHeight;
            }

            params.height = minHeight;
        }

        return params;
    }

    public int getArrowSize() {
        return arrowSize;
    }

    public int getStep() {
        return step;
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * Stores the per-step image ids and raises stepCount to the array length if that is larger. It
     * then adds unchecked dots until there is one per step; a single step gets no dots. Dots are
     * removed only by reset.
     */
    public void setImageIds(int[] imageIds) {
        this.imageIds = imageIds;
        if (imageIds != null && imageIds.length != 0) {
            stepCount = this.stepCount > 0 ? Math.max(this.stepCount, imageIds.length) : imageIds.length;
            if (pointsView.getChildCount() < stepCount && stepCount > 1) {
                for (int i = pointsView.getChildCount(); i < stepCount; i++) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.banner_point_unchecked));
                    imageView.setPadding(2, 0, 2, 10);
                    pointsView.addView(imageView);
                }
            }
        }
    }

    /**
     * Same as setImageIds but for text ids. The two arrays may differ in length, and a step beyond
     * an array's end shows no item of that kind.
     */
    public void setTextIds(int[] textIds) {
        this.textIds = textIds;
        if (textIds != null && textIds.length != 0) {
            stepCount = this.stepCount > 0 ? Math.max(this.stepCount, textIds.length) : textIds.length;
            if (pointsView.getChildCount() < stepCount && stepCount > 1) {
                for (int i = pointsView.getChildCount(); i < stepCount; i++) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.banner_point_unchecked));
                    imageView.setPadding(2, 0, 2, 10);
                    pointsView.addView(imageView);
                }
            }
        }
    }

    /**
     * True once every step has been shown, and also before any ids are set, since both counters
     * are 0 then.
     */
    public boolean isLastStep() {
        return step >= stepCount;
    }

    /**
     * At the end it only notifies the listener of closing and leaves the view as it is. Otherwise
     * it checks the dot of the step about to show and reads its ids by 0-based index. It then
     * increments step, so positions, arrows and step data are looked up by the new 1-based value.
     */
    public void nextStep() {
        if (isLastStep()) {
            if (listener != null) {
                listener.onHelpClosed();
            }
            return;
        }

        for (int i = 0; i < pointsView.getChildCount(); i++) {
            ImageView imageView = (ImageView) pointsView.getChildAt(i);
            imageView.setImageDrawable(getResources().getDrawable(i == step ? R.drawable.banner_point_checked : R.drawable.banner_point_unchecked));
        }
        
        int imageId = imageIds != null && step < imageIds.length ? imageIds[step] : -1;
        int textId = textIds != null && step < textIds.length ? textIds[step] : -1;

        step++;

        setLayoutParams(updateLayoutParams(imageId, textId, step, stepPositions.get(step)));

        forceLayout();
        invalidate();
        
        if (listener != null) {
            // The callbacks wait for the next global layout so the new position and size are in
            // place when they run. The layout listener removes itself so it fires only once.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    listener.onStepShown(stepData.get(step));

                    // After the final step is shown, step equals stepCount here, so
                    // onLastStepReached fires; the following tap then reports onHelpClosed.
                    if (isLastStep()) {
                        listener.onLastStepReached();
                    }
                }
            });
        }
    }

    /**
     * Clears the counters, dots and arrows, but not positions, widths, flags, step data or id
     * arrays. setImageIds or setTextIds must run again, because with stepCount 0 the next nextStep
     * closes.
     */
    public void reset() {
        step = 0;
        stepCount = 0;
        pointsView.removeAllViews();

        pointsByStep.clear();

        LayoutParams params = (LayoutParams) getLayoutParams();
        params.height = defaultHeight;
        params.topMargin = 0;

        if (Build.VERSION.SDK_INT >= 17) {
            params.setMarginStart(0);
        }

        setLayoutParams(params);
        forceLayout();
    }

    public void setStepPosition(int x, int y, int step) {
        stepPositions.put(step, new Point(x, y));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeBtn) {
            // Setting step to stepCount makes nextStep take its closing branch.
            step = stepCount;
            nextStep();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the spec sizes, not the measured ones, for drawing and for the addSidePoint
        // fractions.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, so touches never reach views beneath; only the up action
        // advances.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            nextStep();
        }
        
        return true;
    }

    public void setListener(HelpViewListener listener) {
        this.listener = listener;
    }

    /**
     * PointF that records which edge an arrow sits on. Only one flag is read, chosen by whether y
     * is 0.
     */
    private class CustomPoint extends PointF {
        private boolean left;
        private boolean top;

        CustomPoint(float x, float y) {
            super(x, y);
        }

        boolean isLeft() {
            return left;
        }

        boolean isTop() {
            return top;
        }

        void setLeft(boolean isLeft) {
            this.left = isLeft;
        }

        void setTop(boolean isTop) {
            this.top = isTop;
        }
    }

    public interface HelpViewListener {
        void onHelpClosed();
        /**
         * Receives the object stored for the step just shown, or null when none was stored.
         */
        void onStepShown(Object stepData);
        void onLastStepReached();
    }
}
