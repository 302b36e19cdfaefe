/*
 * A function that casts its argument to ContentItem and wraps it in a new ListItem.PackItem.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.data.ListItem;

import java.util.function.Function;

public final class WrapItemFunction implements Function {

    @Override
    public final Object apply(Object obj) {
        return new ListItem.PackItem((ContentItem) obj);
    }
}
