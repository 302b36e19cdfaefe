package com.ixlevia.photostudio.utils;

import app.resources.ColorRes;

public enum LoadingImageBackground {
    GREEN(ColorRes.loading_background_green),
    VIOLET(ColorRes.loading_background_violet),
    BLUE(ColorRes.loading_background_blue),
    BROWN(ColorRes.loading_background_brown),
    HACKY(ColorRes.loading_background_hacky);
    /**
     * values() builds a new array on every call, while ALL is built once.
     */
    public static final LoadingImageBackground[] ALL = values();
    /**
     * Holds the ColorRes value given to the constant.
     */
    private int mDrawableId;


    LoadingImageBackground(int drawableId) {
        mDrawableId = drawableId;
    }

    public int getDrawableId() {
        return mDrawableId;
    }
}
