/*
 * Lays out tab views supplied by a TabViewProvider in one horizontal strip and slides them as a
 * ViewPager scrolls, keeping the selected tab centred with its neighbours peeking in at the edges.
 * setAdapter creates the child views and four offset arrays; onMeasure and onPageSelected fill the
 * target arrays through refreshOffsets and computeOffsets. onPageScrolled blends them into
 * currentOffsets, which onLayout uses to place each child. dispatchDraw draws an indicator under
 * the selected tab that fades as that tab moves away from the centre, and draw adds a bar across
 * the bottom padding.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.ixlevia.posters.R;
import com.ixlevia.photostudio.utils.ResourceUtils;

import java.util.Arrays;

/**
 * Defines a tab indicator component which highlights the current tab.
 */
public class ClipartSwipeyTabs extends ViewGroup implements ViewPager.OnPageChangeListener {

    protected final String logTag = "SwipeyTabs";

    /**
     * Unselected tabs take a theme attribute colour, while the selected tab text and the indicator
     * share a colour resource.
     */
    private final int unselectedColor;
    private final int selectedColor;
    private final int indicatorColor;
    private final int indicatorHeight;

    /**
     * Stays -1 until onPageSelected runs, and while it is -1 dispatchDraw draws no indicator.
     */
    private int currentPos = -1;

    private Paint bottomBarPaint;
    private Paint selectedPaint;

    /**
     * Each array holds one left x per tab. centerOffsets is the resting layout, previousOffsets is
     * computed for currentPos + 1, nextOffsets for currentPos - 1, and currentOffsets is the blend
     * that is actually laid out.
     */
    private int[] centerOffsets;
    private int[] nextOffsets;
    private int[] previousOffsets;
    private int[] currentOffsets;

    private TabViewProvider adapter;

    /**
     * Starts at -1 so the first measure always differs and triggers refreshOffsets(true).
     */
    private int lastMeasuredWidth = -1;

    public ClipartSwipeyTabs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipartSwipeyTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClipartSwipeyTabs, defStyle, 0);
        unselectedColor = ResourceUtils.getThemeAttributeValue(context, R.attr.colorAccentDark);
        selectedColor = getResources().getColor(R.color.selected_tab, null);

        indicatorColor = selectedColor;
        indicatorHeight = a.getDimensionPixelSize(
                R.styleable.ClipartSwipeyTabs_tabIndicatorHeight2,
                getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));

        a.recycle();

        initPaints();
    }

    /**
     * Both edges always fade at full strength, so tabs pushed to the sides are faded over the
     * length set in initPaints.
     */
    @Override
    protected float getLeftFadingEdgeStrength() {
        return 1.0f;
    }
    
    @Override
    protected float getRightFadingEdgeStrength() {
        return 1.0f;
    }

    /**
     * Fills offsets with the resting layout for pos. An out-of-range pos fills every slot with -1.
     * Example with width 1000 and a 400 px tab at pos: it sits at 300, and a 300 px left neighbour
     * with 20 px left padding lands at min(-20, 300 - 300) = -20.
     */
    private void computeOffsets(int pos, int[] offsets) {
        if (adapter == null) {
            return;
        }

        int tabsCount = adapter.getCount();
        if (pos < 0 || pos >= tabsCount) {
            Arrays.fill(offsets, -1);
            return;
        }

        int w = getMeasuredWidth();
        View posView = getChildAt(pos);
        if (posView == null) {
            return;
        }

        offsets[pos] = w / 2 - (posView.getMeasuredWidth() / 2);

        int leftmostVisible = pos - 1;
        for (int i = leftmostVisible; i >= 0; i--) {
            TextView tabView = (TextView) getChildAt(i);
            if (i == leftmostVisible) {
                // Only the tab just left of pos stays on screen, shifted left by its padding so
                // its right-aligned text meets the edge. Tabs further left go a full width beyond
                // the left edge.
                offsets[i] = -tabView.getPaddingLeft();
            } else {
                offsets[i] = -tabView.getMeasuredWidth() - w;
            }
            // make sure to not overlap tabs
            offsets[i] = Math.min(offsets[i], offsets[i + 1] - tabView.getMeasuredWidth());
        }

        int rightmostVisible = pos + 1;
        for (int i = rightmostVisible; i < tabsCount; i++) {
            TextView tabView = (TextView) getChildAt(i);
            if (tabView == null) {
                continue;
            }

            if (i == rightmostVisible) {
                // The right neighbour has its right edge a padding width past the view's edge, and
                // later tabs start at twice the width. The max keeps each tab from starting before
                // the previous one ends.
                offsets[i] = w - tabView.getMeasuredWidth() + tabView.getPaddingRight();
            } else {
                offsets[i] = w * 2;
            }
            offsets[i] = Math.max(offsets[i], offsets[i - 1] + ((TextView) getChildAt(i - 1)).getMeasuredWidth());
        }
    }

    private void initPaints() {
        setHorizontalFadingEdgeEnabled(true);
        // 35 dp converted to pixels, rounded by adding 0.5 before truncation.
        int fadingLength = (int) ((35.0f * getResources().getDisplayMetrics().density) + 0.5f);
        setFadingEdgeLength(fadingLength);
        // ViewGroup skips its own drawing by default, and draw must run for the bottom bar.
        setWillNotDraw(false);

        selectedPaint = new Paint();
        selectedPaint.setColor(indicatorColor);

        bottomBarPaint = new Paint();
        bottomBarPaint.setColor(getResources().getColor(R.color.clipart_category_bottom_bar));
    }

    private void measureChildren(int widthMeasureSpec) {
        if (adapter == null) {
            return;
        }

        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Tabs may take up to 60% of the available width but must use exactly their layout-params
        // height, so that height must be a pixel value.
        int cellWidth = (int) (parentWidth * 0.6);

        for (int i = 0, tabsCount = adapter.getCount(); i < tabsCount; i++) {
            View tabView = getChildAt(i);
            if (tabView == null) {
                continue;
            }

            ViewGroup.LayoutParams lp = tabView.getLayoutParams();
            tabView.measure(
                    View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
            );
        }
    }

    private void updateTextStyles() {
        if (adapter == null) {
            return;
        }

        int tabsCount = adapter.getCount();
        for (int i = 0; i < tabsCount; i++) {
            TextView tabText = (TextView) getChildAt(i);
            if (tabText == null) {
                continue;
            }

            // Tabs left of the selection are right-aligned and the ones right of it left-aligned,
            // so their text faces the screen edge where they peek in. Only the selected tab is
            // ellipsized.
            if (i < currentPos) {
                tabText.setEllipsize(null);
                tabText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            } else if (i == currentPos) {
                tabText.setEllipsize(TextUtils.TruncateAt.END);
                tabText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else if (i > currentPos) {
                tabText.setEllipsize(null);
                tabText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
        }
    }

    /**
     * Refreshes the target offsets. Only resetEverything moves the view to the resting layout, and
     * onPageSelected passes false so the last scrolled positions stay until the next scroll
     * callback.
     */
    private void refreshOffsets(boolean resetEverything) {
        if ((adapter == null)) {
            return;
        }

        computeOffsets(currentPos, centerOffsets);
        computeOffsets(currentPos + 1, previousOffsets);
        computeOffsets(currentPos - 1, nextOffsets);
        updateTextStyles();

        if (resetEverything) {
            int tabsCount = adapter.getCount();
            if (tabsCount >= 0) {
                try {
                    // If the adapter count no longer matches the arrays, the exception is
                    // swallowed and currentOffsets keeps its old values.
                    System.arraycopy(centerOffsets, 0, currentOffsets, 0, tabsCount);
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        if (currentPos != -1 && adapter != null) {
            int position;

            // A selection past the end of the arrays is walked back to the last tab, which changes
            // currentPos itself.
            if (currentPos > currentOffsets.length - 1) {
                if (currentOffsets.length > 0) {
                    while (currentPos > currentOffsets.length - 1) {
                        currentPos--;
                    }
                    position = currentOffsets[currentPos];
                } else {
                    position = 0;
                }

            } else {
                position = currentOffsets[currentPos];
            }

            int positionYTop = getHeight() - getPaddingBottom() - indicatorHeight;

            View currentView = getChildAt(currentPos);
            if (currentView == null) {
                return;
            }

            // checkPos works out to the tab's horizontal centre. Example with width 1000: the view
            // centre is 500 and sw is 166, so a tab centred at 583 gives x = 0.5 and an indicator
            // alpha of 127.
            int currentPositionCenterX = currentView.getMeasuredWidth() / 2;
            int checkPos = position + currentView.getMeasuredWidth() - currentPositionCenterX;
            int scrollViewCenter = getWidth() / 2;
            int sw = scrollViewCenter / 3;
            float x = Math.min(Math.abs((float) (checkPos - scrollViewCenter) / sw), 1);

            selectedPaint.setAlpha((int)((1 - x) * 255));
            canvas.drawRect(position, positionYTop, position + currentView.getMeasuredWidth(), positionYTop + indicatorHeight, selectedPaint);

            // Text colours are reapplied on every draw so the highlight follows currentPos without
            // a separate update.
            for (int i = 0, count = adapter.getCount(); i < count; i++) {
                TextView tabView = (TextView) getChildAt(i);
                if (tabView != null) {
                    if (currentPos == i) {
                        tabView.setTextColor(selectedColor);
                    } else {
                        tabView.setTextColor(unselectedColor);
                    }
                }
            }
        }

        super.dispatchDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bar is drawn after the children and fading edges, so it covers the bottom padding
        // strip on top of them.
        super.draw(canvas);
        int yPos = getHeight() - getPaddingBottom();

        bottomBarPaint.setAlpha(255);
        canvas.drawRect(0, yPos, getWidth(), getHeight(), bottomBarPaint);
    }

    public int getCurrentPos() {
        return currentPos;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null) {
            return;
        }

        int tabsCount = adapter.getCount();

        for (int i = 0; i < tabsCount; i++) {
            View tabView = getChildAt(i);
            if (tabView == null) {
                continue;
            }

            // Tabs are placed only from currentOffsets, and each is drawn at its own measured
            // size.
            tabView.layout(currentOffsets[i],
                    getPaddingTop(),
                    currentOffsets[i] + tabView.getMeasuredWidth(),
                    getPaddingTop() + tabView.getMeasuredHeight()
            );
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        measureChildren(widthMeasureSpec);
        // The strip's height comes from the first tab alone, so all tabs are expected to share one
        // height.
        View firstChild = getChildAt(0);
        int childHeight = 0;
        if (firstChild != null) {
            childHeight = firstChild.getMeasuredHeight();
        }

        int width = parentWidth + getPaddingLeft() + getPaddingRight();
        width = View.resolveSize(width, widthMeasureSpec);
        int height = childHeight + getPaddingTop() + getPaddingBottom();
        height = View.resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Offsets are recomputed and reset only when the width changes, so requestLayout from
        // scrolling does not undo the interpolated positions.
        if (lastMeasuredWidth != parentWidth) {
            lastMeasuredWidth = parentWidth;
            refreshOffsets(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (adapter == null) {
            return;
        }

        float offset;
        int distanceSign;
        int tabsCount = adapter.getCount();

        // With a non-zero offset and position equal to currentPos, the pager is moving toward the
        // next page, so tabs head toward previousOffsets. Otherwise position is the page before,
        // and the fraction is inverted so that 0 means the current page.
        if (positionOffsetPixels != 0 && currentPos == position) {
            offset = positionOffset;
            distanceSign = -1;
        } else if (positionOffsetPixels != 0) {
            offset = 1.0f - positionOffset;
            distanceSign = 1;
        } else {
            offset = 0.0f;
            distanceSign = 0;
        }

        for (int i = 0; i < tabsCount; i++) {
            if (i >= centerOffsets.length) {
                // we've run out of offsets to apply
                break;
            }

            int xPos = centerOffsets[i];
            // if we are scrolling right
            int nxPos;
            if (distanceSign < 0) {
                nxPos = previousOffsets[i];
                // if we are scrolling left
            } else if (distanceSign > 0) {
                nxPos = nextOffsets[i];
                // we are not scrolling
            } else {
                nxPos = centerOffsets[i];
            }

            // Linear blend, adding 0.5 before truncation. Example: resting 300, target -20 and
            // offset 0.5 give 300 + (int)(-159.5) = 141.
            currentOffsets[i] = xPos + (int) (((nxPos - xPos) * offset) + 0.5f);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        this.currentPos = position;
        refreshOffsets(false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Replacing the adapter throws away all tab views and offsets. The -1 width forces the next
     * measure to rebuild the layout for the new tab count.
     */
    public void setAdapter(TabViewProvider adapter) {
        this.adapter = adapter;
        centerOffsets = null;
        previousOffsets = null;
        nextOffsets = null;
        currentOffsets = null;

        removeAllViews();
        if (this.adapter != null) {
            int tabsCount = adapter.getCount();
            for (int i = 0; i < tabsCount; i++) {
                addView(this.adapter.createTabView(i, this));
            }

            centerOffsets = new int[tabsCount];
            previousOffsets = new int[tabsCount];
            nextOffsets = new int[tabsCount];
            currentOffsets = new int[tabsCount];
            lastMeasuredWidth = -1;
            requestLayout();
        }
    }
}
