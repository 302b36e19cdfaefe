package com.ixlevia.photostudio.utils;

/**
 * An item addressed by its pack id and its id inside the pack.
 */
public abstract class BaseIndexItem {
    public abstract int getPackId();

    public abstract int getId();
}
