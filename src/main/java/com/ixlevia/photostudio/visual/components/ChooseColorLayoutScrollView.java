/*
 * ScrollView whose scrolling can be switched off at run time through setEnableScrolling.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ChooseColorLayoutScrollView extends ScrollView {
    private boolean scrollEnabled = true;

    public ChooseColorLayoutScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isScrollEnabled() {
        return this.scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, it never intercepts touches, so children keep receiving them.
        return isScrollEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled, it consumes no touches, so dragging and flinging do nothing.
        return isScrollEnabled() && super.onTouchEvent(ev);
    }

    public void setEnableScrolling(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}
