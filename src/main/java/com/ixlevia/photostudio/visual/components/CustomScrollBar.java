/*
 * Draws a horizontal slider with a round thumb and either a filled track or a row of labelled step
 * dots, and turns the thumb's pixel position into a numeric progress. Touch events move the pixel
 * field center; onDraw then applies any pending value, step or RGB-channel request, paints the
 * frame and reports changes. Progress is measured in units around a midpoint: range units span the
 * track, and offsetting by maxValue (or by minValue when set) turns a pixel into a value and back.
 * While a finger is tracking, a TooltipDrawable in the content view overlay fades in above the
 * thumb to show the computed value, and it fades out on release or focus loss. Operation ids
 * chosen through setOperation change the range, the starting position and how computeValue maps
 * progress to a displayed number.
 */
package com.ixlevia.photostudio.visual.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.internal.DescendantOffsetUtils;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.internal.ViewOverlayImpl;
import com.google.android.material.internal.ViewUtils;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.tooltip.TooltipDrawable;
import com.ixlevia.photostudio.utils.AppConstants;
import com.ixlevia.photostudio.utils.ResourceUtils;

import com.ixlevia.posters.R;

import app.listeners.ScrollBarTrackingListener;
import app.listeners.ScrollBarListener;
import app.listeners.ScrollBarValueListener;

@SuppressLint("RestrictedApi")
public class CustomScrollBar extends View {
    /**
     * MIN_VALUE is the offset computeValue adds to progress; MAX_VALUE and TOTAL_VALUE seed
     * maxValue and range, so progress runs from -50 to 50 by default.
     */
    private final static int MIN_VALUE = 50;
    private final static int MAX_VALUE = 50;
    private final static int TOTAL_VALUE = (MIN_VALUE + MAX_VALUE);
    /**
     * Width used by measureWidth whenever the width spec is not EXACTLY.
     */
    private final static int MIN_SIZE = 10;

    private int leftPadding;
    private int rightPadding;

    /**
     * Thumb x position in view pixels; -1 means unplaced, and getProgress, getProgressFloat and
     * setProgress treat any negative value as not ready.
     */
    private int center = -1;

    private boolean firstDraw = true;
    /**
     * Setting this to false suppresses the progress listener for exactly one draw, because onDraw
     * turns it back to true.
     */
    public boolean listenerEnabled = true;

    /**
     * Operation id from setOperation; onDraw, resetValueForOperation, computeValue and
     * updatePositionFromValue branch on its value.
     */
    private int operation;
    private final long customScrollBarId;
    private ScrollBarTrackingListener trackingListener;
    private ScrollBarValueListener progressChangeListener;
    private ScrollBarListener valueListener;

    /**
     * Last progress known to listeners; onDraw and touch release compare it with getProgressFloat
     * to decide whether to fire onValueChanged.
     */
    private float progressFloat;

    private boolean drawProgress = false;
    /**
     * Set by setRGBres so the next draw restores the chosen channel's saved progress.
     */
    private boolean rgbPending = false;

    /**
     * Saved progress of each channel while operation is 2, so one bar can be shared by three
     * channels.
     */
    private int redProgress = 0;
    private int greenProgress = 0;
    private int blueProgress = 0;
    private int rgbMode = 0;

    private int stepSize;
    private String[] labels;
    private float[] labelValues;
    private final Paint textPaint;
    private final Paint dotPaint;
    private final Paint thumbPaint;

    private final Rect textBounds = new Rect();

    /**
     * One-shot request, from scrollToEndStep, to put the thumb at the right end of the track on
     * the next draw.
     */
    private boolean scrollToEnd;
    private int pointCount;
    /**
     * Pixel position of the last snap; written only by snapToNearestStep and read by getPoint.
     */
    private int snapPosition;

    /**
     * Step that the thumb should show when needsStepLayout is set; otherwise each draw overwrites
     * it with getPoint().
     */
    private float stepValue;

    private final int activeColor;
    private final int inactiveColor;
    private final int thumbColor;
    private final int thumbSize;

    private final int labelGap = getResources().getDimensionPixelSize(R.dimen.LABEL_GAP);
    private final int trackHeight = getResources().getDimensionPixelSize(R.dimen.TRACK_HEIGHT);
    private boolean animating = false;
    private ValueAnimator showAnimator = null;
    private ValueAnimator hideAnimator = null;
    private TooltipDrawable thumbDrawable = null;
    private final Paint inactiveTrackPaint;
    private final Paint activeTrackPaint;
    public boolean highlighted = false;

    private boolean rtl = false;
    /**
     * Zero means unset, in which case dots keep the text color even when the view is disabled.
     */
    private int thumbInactiveColor = 0;

    public CustomScrollBar(Context context) {
        this(context, null);
    }


    public CustomScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
		
        // In RTL layouts the whole view is mirrored, so every pixel calculation below stays
        // left-to-right.
        if (rtl = ResourceUtils.isLayoutRtl())
            setScaleX(-1f);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Construction time in milliseconds, exposed through getCustomScrollBarId.
        customScrollBarId = System.currentTimeMillis();

        // The thumb color falls back to the same theme attribute as the inactive color.
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(getContext(), attrs, R.styleable.CustomScrollBar, R.attr.DEFAULT_STYLE_ATTR, R.style.DEFAULT_STYLE);
        activeColor = a.getColor(R.styleable.CustomScrollBar_activeColor, ResourceUtils.getThemeAttributeValue(context, R.attr.ACTIVE_COLOR_ATTR));
        inactiveColor = a.getColor(R.styleable.CustomScrollBar_inactiveColor, ResourceUtils.getThemeAttributeValue(context, R.attr.INACTIVE_COLOR_ATTR));
        thumbColor = a.getColor(R.styleable.CustomScrollBar_thumbColor, ResourceUtils.getThemeAttributeValue(context, R.attr.INACTIVE_COLOR_ATTR));
        a.recycle();

        thumbSize = getResources().getDimensionPixelSize(R.dimen.THUMB_SIZE);
        pointThumbRadius = thumbSize / 2f;
        pointBackRadius = pointThumbRadius * 0.7f;
        // The left inset equals the thumb size so the thumb fits at the track start; rightPadding
        // stays 0 until setDrawProgress is called.
        leftPadding = thumbSize;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.LABEL_TEXT_SIZE));

        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColorPrimary});
        textPaint.setColor(ta.getColor(0, Color.GREEN));
        ta.recycle();

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(thumbColor);
        thumbPaint.setStyle(Paint.Style.FILL);

        inactiveTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactiveTrackPaint.setColor(inactiveColor);

        activeTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activeTrackPaint.setColor(activeColor);

        setHintVisible(true);

        // The thumb tooltip is built through a factory that reads the styled attributes a second
        // time, in createThumbFromAttributes.
        thumbFactory = () -> createThumbFromAttributes(attrs);
        initThumb();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachThumb(thumbDrawable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing animating makes a later hideValueHint do nothing for this session.
        animating = false;
        detachThumb(thumbDrawable);
        super.onDetachedFromWindow();
    }

    /**
     * Draw circle points
     *
     * @param canvas graphics obj
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Half the view width, used only for the fallback placement of an unset center near the
        // end of this method.
        int intermediate = getWidth() >> 1;
        // On the first frame the width is known, so the default value for the operation can be
        // placed in pixels.
        if (firstDraw) {
            resetValueForOperation();
            firstDraw = false;
        }

        // A setValue call made before layout left valueLaidOut false; the value is placed now that
        // getWidth() is non-zero.
        if (!valueLaidOut) {
            valueLaidOut = true;
            updatePositionFromValue();
        }

        // A value stored with setProgressValue and flagged by setCustomValue is applied once; for
        // operations 50 and 25 it also goes through setProgress and cancels any pending scroll to
        // the end.
        if (customValuePending) {
            customValuePending = false;
            setValue(progressValue);

            if (operation == 50 || operation == 25) {
                setProgress(progressValue);
                scrollToEnd = false;
            }

            progressFloat = getProgressFloat();
        }

        // Exactly one placement rule runs per frame: a scroll-to-end request, a step layout
        // requested by setStep, or else reading the current step back from the snap position.
        if (scrollToEnd) {
            scrollToEnd = false;
            center = getWidth() - rightPadding;

        } else if (needsStepLayout) {
            // The labeled block lets a match in labelValues skip the label-count fallback through
            // break stepLayout.
            stepLayout:
            {
                if (labelValues != null) {
                    // Dots are spread evenly, with labelValues.length - 1 gaps across the track.
                    stepSize = (getWidth() - leftPadding - rightPadding) / (labelValues.length - 1);
                    pointCount = (getWidth() - leftPadding - rightPadding) / stepSize;

                    for (int i = 0; i < labelValues.length; ++i) {
                        if (stepValue == labelValues[i]) {
                            center = leftPadding + i * stepSize;
                            break stepLayout;
                        }
                    }
                }

                // no matching step value: place the thumb by the labels count
                if (labels != null) {
                    int d = (getWidth() - rightPadding) / (labels.length - 1);
                    // Larger steps move the thumb left; for example, with width 320, rightPadding
                    // 20, leftPadding 20 and 4 labels, d is 100, step 3 gives 120 and step 1 gives
                    // 320, which is clamped to 300.
                    center = (int) (leftPadding + d * (labels.length - stepValue));
                    if (center > getWidth() - rightPadding)
                        center = getWidth() - rightPadding;
                }
            }

            needsStepLayout = false;

        } else
            stepValue = getPoint();


        // Defaults to the middle of the track; this is used as is only while center is still -1.
        int currentX = leftPadding + ((getWidth() - (leftPadding + rightPadding)) >> 1);

        if (center != -1) {
            // After a resize, the saved progressFloat is turned back into pixels for the new
            // width; for example, width 300 with both paddings 20, range 100 and maxValue 50 gives
            // 2.6 px per unit, so progress 0 lands at 150.
            if (lastWidth != 0 && lastWidth != getWidth()) {
                float minusThrough = (float)(getWidth() - (leftPadding + rightPadding)) / range;
                currentX = (int) (minusThrough * (progressFloat + (minValue != null ? -minValue : maxValue))) + leftPadding;
                center = currentX;
            } else {
                currentX = center;
            }
        }

        // For operation 2, a pending channel switch first moves the thumb to that channel's saved
        // value, and then the channel's slot records whatever the thumb shows.
        if (operation == 2) {
            if(rgbMode == 1) {
                if(rgbPending) {
                    setValue(redProgress);
                    rgbPending = false;
                    invalidate();
                }
                redProgress = getProgress();
            } else if(rgbMode == 2) {
                if(rgbPending) {
                    setValue(greenProgress);
                    rgbPending = false;
                    invalidate();
                }
                greenProgress = getProgress();
            } else if(rgbMode == 3) {
                if(rgbPending) {
                    setValue(blueProgress);
                    rgbPending = false;
                    invalidate();
                }
                blueProgress = getProgress();
            }
        }

        // The whole track is painted first; when highlighted in a left-to-right layout, the active
        // and inactive paints swap here and on the filled part.
        canvas.drawRect( leftPadding, getHeight() / 2f - trackHeight / 2f, getWidth() - rightPadding, getHeight() / 2f + trackHeight / 2f, highlighted && !rtl ? activeTrackPaint : inactiveTrackPaint);
        if (labelValues == null) {// draw line if not step drawer

            // Filled part from the track start to the thumb, drawn only in continuous mode.
            canvas.drawRect( leftPadding, getHeight() / 2f - trackHeight / 2f, currentX, getHeight() / 2f + trackHeight / 2f, highlighted && !rtl ? inactiveTrackPaint : activeTrackPaint);

        } else {// draw points

            // Recomputed each frame so the dots follow width changes.
            stepSize = (getWidth() - leftPadding - rightPadding) / (labelValues.length - 1);
            pointCount = (getWidth() - leftPadding - rightPadding) / stepSize;

            // Label baseline sits below the dots, clear of the thumb by labelGap plus two thirds
            // of the thumb size and one text height.
            int y = (int) (getHeight() / 2 + labelGap + thumbSize / 1.5 + textPaint.getTextSize());

            int x = leftPadding;
            for (int i = 0; i < labelValues.length; i++) {
                // draw text
				if(labels!=null) {
					String text = labels[i];
					if(!"".equals(text)) {
						canvas.drawText(text, x - ((int) (textPaint.measureText(text)) >> 1), y, textPaint);
					}
				}

                // draw point
                if (!isEnabled() && thumbInactiveColor != 0) {
                    // Disabled dots use thumbInactiveColor only when one has been set.
                    dotPaint.setColor(thumbInactiveColor);
                } else {
                    dotPaint.setColor(textPaint.getColor());
                }
                canvas.drawCircle(x, getHeight() / 2f, pointBackRadius, dotPaint);

                x += stepSize;
            }
        }

        // An unset center gets a position near the middle after this frame is drawn, so the next
        // frame draws the thumb there.
        if (center < 0)
            center = intermediate - leftPadding / 2 + getResources().getDimensionPixelSize(R.dimen.CENTER_OFFSET);

        canvas.drawCircle(currentX, getHeight() / 2f, pointThumbRadius, thumbPaint);

        int x0 = getHeight() >> 1;

        // Square hit area twice the thumb size on each side; touches must land in it when
        // touchMode is SLIDER.
        touchBounds.set(currentX - thumbSize, x0 - thumbSize, currentX + thumbSize, x0 + thumbSize);

        if (drawProgress) {
            String progressValue = String.valueOf((int) computeValue(getProgress(), operation));
            // Operation 26 shows its value with one extra suffix character.
            if (operation == 26)
                progressValue += "?";

            textPaint.getTextBounds(progressValue, 0, progressValue.length(), textBounds);
            canvas.drawText(progressValue, getWidth() - getResources().getDimensionPixelSize(R.dimen.VALUE_HINT_X) - textBounds.width() / 2f, getHeight() / 2f + getResources().getDimensionPixelSize(R.dimen.VALUE_HINT_Y), textPaint);
        }

        // progressFloat is not updated here, so onValueChanged fires on every draw until a touch
        // release brings progressFloat in line with the thumb.
        if (listenerEnabled) {
            if (progressChangeListener != null && progressFloat != getProgressFloat()) {
                progressChangeListener.onValueChanged(this);
            }
        } else
            listenerEnabled = true;

        // Remembered so the next draw can tell that the width changed.
        lastWidth = getWidth();

        // The tooltip is refreshed on each frame while the finger is down, so its text follows the
        // thumb.
        if (tracking && isEnabled()) {
            showValueHint();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus) {
            hideValueHint();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is taken from the spec as given, with no minimum.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Move from point to point.
     * Change focus and detect the closest point.
     *
     * @param event motion event
     * @return false if the view is disabled, true otherwise
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event requests focus, so losing focus later hides the value tooltip through
        // onFocusChanged.
        if (!isEnabled()) {
            return false;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();
        requestFocus();     // resume focus
        switch (event.getAction()) {
            // A press starts tracking only inside the view and, in SLIDER mode, only within
            // touchBounds; the thumb jumps to the press point, clamped to the track.
            case MotionEvent.ACTION_DOWN:
                //Set area for move
                if (x > 0 && x < getWidth() && y > 0 && y < getHeight() && (touchMode != TouchMode.SLIDER || touchBounds.contains(x, y))) {
                    tracking = true;
                    if (x < leftPadding)
                        center = leftPadding;
                    else if (x > getWidth() - rightPadding)
                        center = getWidth() - rightPadding;
                    else
                        center = x;

                    if (trackingListener != null)
                        trackingListener.onStartTrackingTouch(this);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored until a press has started tracking, but they still redraw and
                // consume the event.
                if (tracking) {
                    center = x;

                    if (x < leftPadding) {
                        center = leftPadding;
                    } else if (x > getWidth() - rightPadding) {
                        center = getWidth() - rightPadding;
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release and cancel snap to the nearest dot in step mode even when no tracking
                // was started.
                if (labelValues != null)
                    snapToNearestStep();

                if (center < leftPadding) {
                    center = leftPadding;
                } else if (center > getWidth() - rightPadding) {
                    center = getWidth() - rightPadding;
                }

                // The listener fires on release only if the settled progress differs from the last
                // reported one, and progressFloat is brought up to date here.
                float prevProgress = progressFloat;
                progressFloat = getProgressFloat();
                float currentProgress = progressFloat;
                if (progressChangeListener != null && currentProgress != prevProgress)
                    progressChangeListener.onValueChanged(this);

                if (trackingListener != null && tracking)
                    trackingListener.onStopTrackingTouch(this);

                if (tracking)
                    tracking = false;

                hideKeyboard();
                // A release cancels any step layout still waiting from setStep, so the user's
                // position wins.
                needsStepLayout = false;

                hideValueHint();
                break;
        }
        invalidate();
        return true;
    }

    // detect closest point
    private void snapToNearestStep() {
        // Works relative to the track start; the candidates are 0 to pointCount steps, and the
        // strict comparison keeps the lower index on a tie.
        center -= leftPadding;

        int closestPointIndex = 0;
        for (int i = 1; i <= pointCount; i++) {
            int pos = i * stepSize;
            // For example, with stepSize 100 and a relative center of 160, index 1 (distance 60)
            // beats 0, then index 2 (distance 40) beats 1, so the thumb snaps to 200 +
            // leftPadding.
            if (Math.abs(center - pos) < Math.abs(center - (closestPointIndex * stepSize)))
                closestPointIndex = i;
        }

        center = closestPointIndex * stepSize + leftPadding;
        snapPosition = center;
    }

    public void hideKeyboard() {
        if (isFocused()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
        // Supplying labels also switches the thumb to the active color.
        thumbPaint.setColor(activeColor);
    }

    public int getCenter() {
        return center;
    }

    public long getCustomScrollBarId() {
        return customScrollBarId;
    }

    public int getLeftPadding() {
        return leftPadding;
    }

    /**
     * Returns the step value under the last snap position: an entry of labelValues in step mode,
     * or else a fixed bucket based on the fraction of the width.
     */
    public float getPoint() {
        if (labelValues != null) {
            if (stepSize == 0) {
                return labelValues[0];
            }

            // An index equal to the array length is folded back to the first entry.
            int i = Math.max(0, snapPosition - leftPadding) / stepSize;

            if (i == labelValues.length || i == 0) {
                i = 0;
            }
            return labelValues[i];
        }

        // The fraction uses the full view width, not the track; snapPosition keeps its default of
        // 0 unless snapToNearestStep has run, and a fraction of 0 yields 1.
        float pos = (float) snapPosition / getWidth();
        if (pos > 0 && pos < 0.1) {
            return 6;
        }

        if (pos > 0.1 && pos < 0.3) {
            return 4;
        }

        if (pos > 0.3 && pos < 0.5) {
            return 3;
        }

        if (pos > 0.5 && pos < 0.73) {
            return 2;
        }

        if ((pos > 0.73 && pos < 1) || pos == 0) {
            return 1;
        }

        // Fractions that land exactly on 0.1, 0.3, 0.5 or 0.73, or reach 1, match no bucket and
        // give 0; for example, snapPosition 150 on a width of 300 returns 0.
        return 0;
    }

    public float getPointBackRadius() {
        return pointBackRadius;
    }

    private final float pointBackRadius;

    public float getPointThumbRadius() {
        return pointThumbRadius;
    }

    private final float pointThumbRadius;

    /**
     * Inverse of the pixel mapping: pixels past the track start divided by pixels per unit, minus
     * the offset, which is maxValue when minValue is unset and -minValue otherwise.
     */
    public int getProgress() {
        if (getWidth() == 0 || center < 0) {
            return 0;
        }

        float minusThrough = (float)(getWidth() - (leftPadding + rightPadding)) / range;
        float progress = (center - leftPadding) / minusThrough - (minValue != null ? -minValue : maxValue);
        int rounded = Math.round(progress);
        // Only the upper end is capped; the lower end relies on center having been clamped to the
        // track.
        return rounded > maxValue ? maxValue : rounded;
    }

    public float getProgressFloat() {
        if (getWidth() == 0 || center < 0) {
            return 0;
        }

        float minusThrough = (float)(getWidth() - (leftPadding + rightPadding)) / range;
        float progress = (center - leftPadding) / minusThrough - (minValue != null ? -minValue : maxValue);
        // Same as getProgress without rounding, so it can be compared with progressFloat to detect
        // small movements.
        return progress > maxValue ? maxValue : progress;
    }

    public int getRightPadding() {
        return rightPadding;
    }

    public int getThumbInactiveColor() {
        return thumbInactiveColor;
    }

    /**
     * Arms the one-time application of progressValue on the next draw.
     */
    public void setCustomValue(boolean customValuePending) {
        this.customValuePending = customValuePending;
    }

    /**
     * Showing the numeric value reserves a wider right inset for it; hiding it makes the insets
     * symmetric.
     */
    public void setDrawProgress(boolean yes) {
        drawProgress = yes;
        if (drawProgress) {
            rightPadding = getResources().getDimensionPixelSize(R.dimen.RIGHT_PADDING_WITH_LABEL);
        } else {
            rightPadding = leftPadding;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling greys both the thumb and the filled track with the inactive color; enabling
        // restores the styled colors.
        if (enabled) {
            activeTrackPaint.setColor(activeColor);
            thumbPaint.setColor(thumbColor);
        } else {
            thumbPaint.setColor(inactiveColor);
            activeTrackPaint.setColor(inactiveColor);
        }
        super.setEnabled(enabled);
    }

    public void setFirstDraw(boolean value) {
        firstDraw = value;
    }

    public void setHintVisible(boolean hintVisible) {
        this.hintVisible = hintVisible;
    }

    public void setCustomScrollBarListener(ScrollBarTrackingListener listener) {
        trackingListener = listener;
    }

    public void setCustomScrollBarValueListener(ScrollBarListener listener) {
        valueListener = listener;
    }

    public void setLabelsValues(float[] labelValues) {
        this.labelValues = labelValues;
    }

    /**
     * Keeps the range symmetric around zero, at twice maxValue.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        range = 2 * maxValue;
    }

    /**
     * Only the offset used by the pixel-to-progress mapping changes; range and maxValue are left
     * as they are.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setOnProgressChangeListener(ScrollBarValueListener listener) {
        progressChangeListener = listener;
    }

    /**
     * Operations 9 and 26 set their own symmetric ranges; 25 and 50 reset the step or request a
     * scroll to the end.
     */
    public void setOperation(int operationId) {
        if (operationId == 9) {
            maxValue = 15;
            range = 30;
        } else if (operationId == 26) {
            maxValue = 45;
            range = 90;
        } else if (operationId == 25) {
            resetStep();
        } else if (operationId == 50) {
            scrollToEndStep();
        }

        // The id is stored after the branches, so anything the branches trigger runs on the next
        // draw with the new id.
        operation = operationId;
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress((float) progress);
    }

    /**
     * Does nothing until the view has a width and the thumb has been placed once.
     */
    public void setProgress(float progress) {
        if (getWidth() == 0 || center < 0) {
            return;
        }

        // Progress here is not shifted by maxValue: 0 maps to rightPadding pixels from the left
        // edge and range maps to the far end of the track.
        center = (int) ((float) (getWidth() - (leftPadding + rightPadding)) / range * (progress) + rightPadding);

        // Anything past the track end is clamped, and the stored progress becomes the full range.
        if (center > getWidth() - rightPadding) {
            center = getWidth() - rightPadding;
            progress = range;
        }

        progressFloat = progress;
    }

    public void setProgressValue(float progressValue) {
        this.progressValue = progressValue;
    }

    /**
     * Ids 1 to 3 select the red, green or blue slot; other ids leave the mode unchanged and only
     * redraw.
     */
    public void setRGBres(int operationId) {
        if(operationId == 1) {
            rgbMode = 1;
            rgbPending = true;
        } else if (operationId == 2) {
            rgbMode = 2;
            rgbPending = true;
        } else if (operationId == 3) {
            rgbMode = 3;
            rgbPending = true;
        }
        invalidate();
    }

    /**
     * Clearing firstDraw stops the first frame from overwriting the step with the operation's
     * default value.
     */
    public void setStep(int step) {
        stepValue = step;
        firstDraw = false;
        needsStepLayout = true;
        invalidate();
    }

    public void setThumbInactiveColor(int colorId) {
        thumbInactiveColor = colorId;
    }

    public void setTouchMode(TouchMode touchMode) {
        this.touchMode = touchMode;
    }

    /**
     * Placement needs a width, so before layout the value is stored and onDraw places it.
     */
    public void setValue(float value) {
        this.value = value;
        if (getWidth() > 0) {
            valueLaidOut = true;
            updatePositionFromValue();
        } else {
            valueLaidOut = false;
        }
    }

    public void setValueFormatter(@Nullable LabelFormatter formatter) {
        valueFormatter = formatter;
    }

    public boolean hasValueFormatter() {
        return valueFormatter != null;
    }

    /**
     * This int overload is separate from View.setX(float): it moves the thumb, not the view.
     */
    public void setX(int center) {
        this.center = center;
    }

    /**
     * Operations 13 and 14 start at maxValue, which puts the thumb at the right end; all others
     * start at 0, which is mid-track.
     */
    public void resetValueForOperation() {
        switch (operation) {
            case 103:
            case 101:
                setValue(0);
                break;
            case 13:
            case 14:
                setValue(maxValue);
                break;
            // updatePositionFromValue replaces any value with maxValue for operation 25, so this 0
            // still ends at the right end.
            case 25:
                setValue(0);
                break;
            default:
                setValue(0);
                break;
        }
        invalidate();
    }

    public void resetStep() {
        stepValue = 0;
        invalidate();
    }

    /**
     * The thumb goes to the right end on the next draw, and the step is set to 1.
     */
    public void scrollToEndStep() {
        scrollToEnd = true;
        stepValue = 1;
        invalidate();
    }

    public float getProgressValue() {
        return progressValue;
    }

    /**
     * Unlike setMaxValue, the range is given explicitly and need not be twice maxValue.
     */
    public void setRange(int maxValue, int rangeValue) {
        this.maxValue = maxValue;
        range = rangeValue;
    }

    private void attachThumb(TooltipDrawable thumb) {
        thumb.setRelativeToView(ViewUtils.getContentView(this));
    }

    /**
     * Builds the reveal animation of the tooltip: showing runs toward 1 over 83 ms and hiding runs
     * toward 0 over 117 ms.
     */
    private ValueAnimator createAnimator(boolean shown) {
        float startValue = 1f, endValue = 0f;
        float currentFraction = shown ? endValue : startValue;
        ValueAnimator currentAnimator = shown ? hideAnimator : showAnimator;
        float endFraction = shown ? startValue : endValue;
        // If the opposite animation is still running, it is cancelled and its current fraction
        // becomes the new start, so a quick reversal does not jump.
        float animationEndFraction = resolveAnimatedValue(currentAnimator, currentFraction);
        ValueAnimator animatorLocal = ValueAnimator.ofFloat(animationEndFraction, endFraction);
        animatorLocal.setDuration(shown ? 83 : 117);
        animatorLocal.setInterpolator(shown ? AnimationUtils.DECELERATE_INTERPOLATOR : AnimationUtils.FAST_OUT_LINEAR_IN_INTERPOLATOR);
        animatorLocal.addUpdateListener(animation -> updateThumbValue(animation));
        return animatorLocal;
    }

    /**
     * Creates the tooltip once; the constructor calls this before the view can be attached.
     */
    private void initThumb() {
        if (thumbDrawable == null) {
            thumbDrawable = thumbFactory.create();
            if (ViewCompat.isAttachedToWindow(this)) {
                detachThumb(thumbDrawable);
            }
        }
    }

    /**
     * Without a content view overlay there is nothing to remove, so the drawable is left as it is.
     */
    private void detachThumb(TooltipDrawable thumb) {
        ViewOverlayImpl overlay = ViewUtils.getContentViewOverlay(this);
        if (overlay == null) {
            return;
        }
        overlay.remove(thumb);
        thumb.detachView(ViewUtils.getContentView(this));
    }

    /**
     * The show animation starts only once per press, while the label text and position are updated
     * on every call.
     */
    private void showValueHint() {
        if (!hintVisible) {
            return;
        }

        if (!animating) {
            animating = true;

            showAnimator = createAnimator(true);
            hideAnimator = null;
            showAnimator.start();
        }
        updateThumbLabel(thumbDrawable, computeValue(getProgress(), operation));
    }

    /**
     * Runs only if a show was started; the tooltip leaves the overlay only after the fade-out
     * ends.
     */
    private void hideValueHint() {
        if (animating) {
            animating = false;

            hideAnimator = createAnimator(false);
            showAnimator = null;
            hideAnimator.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            ViewUtils.getContentViewOverlay(CustomScrollBar.this).remove(thumbDrawable);
                        }
                    });

            hideAnimator.start();
        }
    }

    private String formatValue(float value) {
        if (hasValueFormatter()) {
            return valueFormatter.getFormattedValue(value);
        } else {
            // Whole numbers print with no decimals and others with two, using the default locale;
            // for example, 3.0 gives "3" and 2.5 gives "2.50".
            return String.format(((int)value == value) ? "%.0f" : "%.2f", value);
        }
    }

    /**
     * Reads a running animator's current value before cancelling it, so the next animation can
     * start from that point.
     */
    private float resolveAnimatedValue(ValueAnimator animator, float defaultAnimatedValue) {
        if (animator != null && animator.isRunning()) {
            float animatedValue = (float) animator.getAnimatedValue();
            animator.cancel();
            return animatedValue;
        } else {
            return defaultAnimatedValue;
        }
    }

    /**
     * The animator drives the tooltip's reveal fraction and schedules a redraw on the next
     * animation frame.
     */
    private void updateThumbValue(ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        thumbDrawable.setRevealFraction(fraction);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private final ThumbFactory thumbFactory;

    /**
     * Defers creation of the tooltip until initThumb.
     */
    private interface ThumbFactory {
        TooltipDrawable create();
    }

    private TooltipDrawable createThumbFromAttributes(AttributeSet attrs) {

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                getContext(), attrs, R.styleable.CustomScrollBar, R.attr.DEFAULT_STYLE_ATTR, R.style.DEFAULT_STYLE);

        TooltipDrawable thumb = createThumbFromArray(getContext(), a);
        a.recycle();
        return thumb;
    }

    /**
     * Turns progress into the number shown to the user: selected operations index a lookup table,
     * and the rest shift progress by MIN_VALUE, except operation 26, which shows it unchanged.
     */
    public static float computeValue(int progress, int operation) {
        float[] scaleValues;
        float value = progress;

        float currentY1 = progress;
        if (operation == 103) {
            scaleValues = AppConstants.fontSizes;
        } else if (operation == 101) {
            scaleValues = AppConstants.strokeWidths;
        } else if (operation == 13 || operation == 14 || operation == 50 || operation == 117 || operation == 118 || operation == 25) {
            scaleValues = AppConstants.percentValues;
        } else if (operation == 15) {
            scaleValues = AppConstants.outlineWidths;
        } else {
            scaleValues = null;
        }

        if (scaleValues != null) {
            // Progress is shifted into 0 to 100 and split into equal sections; for example, with
            // an 11-entry table each section is 10, so progress -50 picks index 0, 0 picks 5 and
            // 50 picks 10.
            float sectionLength = 100f / (scaleValues.length - 1);
            int index = Math.round((currentY1 + MIN_VALUE) / sectionLength);
            value = scaleValues[index];
        } else {
            value = currentY1;
            if (operation != 26)
                value += MIN_VALUE;
        }

        return value;
    }

    private int measureHeight(int heightMeasureSpec) {
        return View.MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Only an EXACTLY spec gets its full size; with AT_MOST or UNSPECIFIED the width is at most
     * MIN_SIZE pixels.
     */
    private int measureWidth(int widthMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

        int w;
        if (widthMode == View.MeasureSpec.EXACTLY) {
            w = widthSize;
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            w = Math.min(MIN_SIZE, widthSize);
        } else {
            w = MIN_SIZE;
        }

        return w;
    }

    /**
     * The thumbStyle attribute chooses the tooltip style, with a default style when it is absent.
     */
    private static TooltipDrawable createThumbFromArray(@NonNull Context context, @NonNull TypedArray a) {
        int thumbStyleId = a.getResourceId(R.styleable.CustomScrollBar_thumbStyle, R.style.DEFAULT_THUMB_STYLE);
        return TooltipDrawable.createFromAttributes(context, null, 0, thumbStyleId);
    }

    /**
     * False means a stored value still has to be turned into pixels once the view has a width.
     */
    private boolean valueLaidOut = true;
    private boolean customValuePending = false;

    private boolean hintVisible = true;

    private int maxValue = MAX_VALUE;
    private int range = TOTAL_VALUE;
    /**
     * Null means the progress offset is maxValue, which makes progress symmetric around zero.
     */
    private Integer minValue = null;

    private float value;

    private float progressValue;

    /**
     * Places the thumb from value, which is capped at maxValue; minValue is not used here.
     */
    private void updatePositionFromValue() {
        if (operation == 25 || value > maxValue) {
            value = maxValue;
        }

        float minusThrough = (float)(getWidth() - (leftPadding + rightPadding)) / range;
        // Pixel position is (value + maxValue) units from the track start; with width 300, both
        // paddings 20, range 100 and maxValue 50, value 0 gives 150 and value 50 gives 280.
        float currentThumb = (int)(value * minusThrough + leftPadding + maxValue * minusThrough);
        center = (int) currentThumb;

        if(valueListener != null) {
            valueListener.onScrollBarMoved(this);
        }
    }

    /**
     * The tooltip is centered on the thumb and sits just above the view's top edge, since its
     * bounds run from minus its height to 0.
     */
    private void updateThumbLabel(TooltipDrawable thumb, float value) {
        thumb.setText(formatValue(value));
        int left = center - (thumb.getIntrinsicWidth() / 2);
        int right = left + thumb.getIntrinsicWidth();
        int top = 0 - thumb.getIntrinsicHeight();
        int bottom = 0;
        thumb.setBounds(left, top, right, bottom);

        Rect rect = new Rect(thumb.getBounds());
        // Bounds are moved from this view's coordinates into the content view's coordinates,
        // because the overlay draws in the content view.
        DescendantOffsetUtils.offsetDescendantRect(ViewUtils.getContentView(this), this, rect);
        thumb.setBounds(rect);
        ViewUtils.getContentViewOverlay(this).add(thumb);
    }

    private LabelFormatter valueFormatter;

    /**
     * Width at the previous draw; 0 before the first draw, so the resize branch in onDraw is
     * skipped at first.
     */
    private int lastWidth;

    // Whether the thumb must be placed by the current step on the next draw
    private boolean needsStepLayout;

    /**
     * True from a press accepted by onTouchEvent until release or cancel; onDraw shows the tooltip
     * only while this is true.
     */
    private boolean tracking;

    /**
     * Touch mode for which area could react to touch action
     */
    public enum TouchMode {
        /**
         * Any press inside the view starts tracking.
         */
        MAIN,
        /**
         * Only a press within touchBounds, around the thumb, starts tracking.
         */
        SLIDER,
    }
    /**
     * Touch mode
     */
    private TouchMode touchMode = TouchMode.MAIN;

    /**
     * Updated on every draw to follow the thumb.
     */
    private final Rect touchBounds = new Rect();
}
