/*
 * An index item reporting -1 for both its pack id and its id.
 */
package com.ixlevia.photostudio.utils;

public class UnsetItem extends BaseIndexItem {
    @Override
    public int getPackId() {
        return -1;
    }

    @Override
    public int getId() {
        return -1;
    }
}
