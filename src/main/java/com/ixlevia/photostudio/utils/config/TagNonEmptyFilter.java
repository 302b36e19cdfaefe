/*
 * Raw Predicate that keeps a Tag only when TagsConfigLoader.hasTagName finds a non-empty id.
 */
package com.ixlevia.photostudio.utils.config;

import com.ixlevia.photostudio.data.Tag;

import java.util.function.Predicate;

public final class TagNonEmptyFilter implements Predicate {
    @Override
    public final boolean test(Object object) {
        return TagsConfigLoader.hasTagName((Tag) object);
    }
}
