/*
 * Adapts PackageListUtils.isInstalled to a raw Predicate; test casts its argument to ContentItem,
 * so other types throw ClassCastException.
 */
package com.ixlevia.photostudio.utils;

import java.util.function.Predicate;

import com.ixlevia.photostudio.data.ContentItem;

public final /* synthetic */ class InstalledItemPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return PackageListUtils.isInstalled((ContentItem) obj);
    }
}
