/*
 * Lists five loading-screen background choices, each tied to a color resource id returned by
 * getDrawableId; ALL stores values() once, since values() builds a new array on each call.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.posters.R;

public enum LoadingImageBackground {
    GREEN(R.color.loading_background_green),
    VIOLET(R.color.loading_background_violet),
    BLUE(R.color.loading_background_blue),
    BROWN(R.color.loading_background_brown),
    HACKY(R.color.loading_background_hacky);
    public static final LoadingImageBackground[] ALL = values();
    private int mDrawableId;


    LoadingImageBackground(int drawableId) {
        mDrawableId = drawableId;
    }

    public int getDrawableId() {
        return mDrawableId;
    }
}
