/*
 * RelativeLayout that, while unlocked, remembers its last measured height. When a new measurement
 * is smaller, it moves its first child up by the difference with setY, so the child's bottom keeps
 * its distance from the bottom edge. lockLayout stops this tracking, and nothing in this class
 * unlocks it again.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class HelpViewLayout extends RelativeLayout {
    private boolean locked;
    private int lastHeight;

    public HelpViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelpViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public void lockLayout() {
        locked = true;
        lastHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!locked) {
            if (getMeasuredHeight() > 0 && lastHeight > getMeasuredHeight() && getChildCount() > 0) {
                View child = getChildAt(0);
                // For example, top 500, last height 1000 and new height 800 give a y of 300, which
                // is 200 higher.
                child.setY(child.getTop() - lastHeight + getMeasuredHeight());
            }

            lastHeight = getMeasuredHeight();
        }
    }
}
