package com.ixlevia.photostudio.utils;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.ixlevia.photostudio.data.cookies.SvgCookies;

/**
 * An item addressed by its pack id and its id inside the pack.
 */
public abstract class BaseIndexItem {
    public abstract int getPackId();

    public abstract int getId();

    /**
     * Colours a default sticker for the background it is drawn on: dark on a light background,
     * light on a dark one.
     */
    public void applyColors(SvgCookies cookies, int backgroundColor) {
        cookies.setNewColor(ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE);
    }
}
