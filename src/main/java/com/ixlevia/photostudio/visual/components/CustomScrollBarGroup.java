/*
 * Stacks CustomScrollBar views in a vertical layout aligned to the bottom. Each bar is built in
 * addScrollBar with the listeners and id the group holds at that moment, so those setters must run
 * before the bar is added. Bars are kept in a SparseArray keyed from 1 in order of addition. The
 * value, color and lookup methods act only on key 1, the first bar, so they need at least one
 * addScrollBar call first; setEnabled walks every bar.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlevia.posters.R;

import app.listeners.ScrollBarListener;
import app.listeners.ScrollBarTrackingListener;
import app.listeners.ScrollBarValueListener;

public class CustomScrollBarGroup extends LinearLayout {

    private ScrollBarTrackingListener scrollBarListener;
    private ScrollBarListener valueListener;
    private ScrollBarValueListener valueChangeListener;

    /**
     * Kept here instead of on the View, since getId and setId are overridden; zero means new bars
     * get no id.
     */
    private int id = 0;

    private SparseArray<CustomScrollBar> scrollBars = new SparseArray<>();

    public CustomScrollBarGroup(Context context) {
        this(context, null);
    }

    public CustomScrollBarGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.BOTTOM);
        setOrientation(VERTICAL);
    }

    /**
     * Only operation 103 changes the new bar, setting its value to -50; any other code leaves the
     * bar as created.
     */
    private void applyOperation(CustomScrollBar scrollBar, int operation) {
        if (operation == 103) {
            scrollBar.setValue(-50);
        }
    }

    public void addScrollBar(int operation) {
        int barHeight = getContext().getResources().getDimensionPixelSize(R.dimen.scrollBarHeight);
        LinearLayout.LayoutParams base = new LinearLayout.LayoutParams(-1, barHeight, 1.0F);

        CustomScrollBar scrollBar = new CustomScrollBar(getContext());
        if (id != 0) {
            scrollBar.setId(id);
        }
        scrollBar.setCustomScrollBarListener(scrollBarListener);
        scrollBar.setCustomScrollBarValueListener(valueListener);
        scrollBar.setOnProgressChangeListener(valueChangeListener);
        scrollBar.setLayoutParams(base);
        scrollBar.setOperation(operation);
        scrollBar.setDrawProgress(false);
        applyOperation(scrollBar, operation);
        addView(scrollBar);
        // Keys are size plus one, so the first bar is 1 and the second 2, matching the 1-based
        // loop in setEnabled.
        scrollBars.put(scrollBars.size() + 1, scrollBar);
        // Width matches the parent and height wraps the bars; these params are set again on every
        // added bar.
        setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
    }

    /**
     * Writes the progress to the first bar and marks it as a custom, already drawn value; passing
     * false for invalidate leaves the redraw to the caller.
     */
    public void setScrollBarValue(float progress, boolean invalidate) {
        scrollBars.get(1).setProgressValue(progress);
        scrollBars.get(1).setCustomValue(true);
        scrollBars.get(1).setFirstDraw(false);
        if (invalidate) {
            scrollBars.get(1).invalidate();
        }
    }

    public void setValueByIndex(int index) {
        setValueByIndex((float) index);
    }

    public void setValueByIndex(float index) {
        setScrollBarValue(index, true);
    }

    @Override
    public int getId() {
        return id;
    }

    public CustomScrollBar getScrollBar() {
        return scrollBars.get(1);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 1; i < scrollBars.size() + 1; i++) {
            scrollBars.get(i).setEnabled(enabled);
        }
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public void setListener(ScrollBarTrackingListener listener) {
        this.scrollBarListener = listener;
    }

    public void setOnValueChangeListener(ScrollBarValueListener listener) {
        this.valueChangeListener = listener;
    }

    public void setRGBres(int color) {
        scrollBars.get(1).setRGBres(color);
    }

    public void setValueListener(ScrollBarListener valueListener) {
        this.valueListener = valueListener;
    }

}
