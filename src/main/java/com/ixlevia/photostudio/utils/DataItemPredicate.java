/*
 * A predicate that casts each element to ContentItem and accepts it when
 * PackageListUtils.isSuitable does.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.ContentItem;

import java.util.function.Predicate;

public final class DataItemPredicate implements Predicate {

    @Override
    public final boolean test(Object o) {
        return PackageListUtils.isSuitable((ContentItem) o);
    }
}
