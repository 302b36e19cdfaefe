/*
 * Measures a ViewPager so that its height follows its width. An exact height spec is kept as
 * given. Otherwise the height is the offered width times a fixed factor, capped under AT_MOST.
 * Both results are then passed to ViewPager as exact specs.
 */
package com.ixlevia.posters.ui.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class LongBannerViewPager extends ViewPager {

    public LongBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Derives the height from the width spec's size, not from the computed width. Example: width
     * 1000 with UNSPECIFIED height gives round(362.037) = 362. With AT_MOST 300 the result is
     * min(362, 300) = 300.
     */
    private int computeHeight(int specMode, int specSize, int width) {
        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        } else {
            final int height = Math.round(width * 0.36203703f);
            if (specMode == MeasureSpec.AT_MOST) {
                return Math.min(height, specSize);
            } else {
                return height;
            }
        }
    }

    /**
     * The non-exact branch rounds the spec's own size, so in practice the width equals the offered
     * size in every mode.
     */
    private int computeWidth(int specMode, int specSize, int height) {
        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        } else {
            final int width = Math.round(specSize);
            if (specMode == MeasureSpec.AT_MOST) {
                return Math.min(width, specSize);
            } else {
                return width;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = computeWidth(widthMode, widthSize, heightSize);
        int height = computeHeight(heightMode, heightSize, widthSize);
        // The computed sizes are passed on as exact, since ViewPager takes the size of an
        // UNSPECIFIED spec as zero.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
}
