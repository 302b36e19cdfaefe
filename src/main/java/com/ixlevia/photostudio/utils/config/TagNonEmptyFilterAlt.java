/*
 * Raw Predicate used by updateLastCheckTime that keeps a Tag only when hasTagNameAlt finds a
 * non-empty id.
 */
package com.ixlevia.photostudio.utils.config;

import com.ixlevia.photostudio.data.Tag;

import java.util.function.Predicate;

public final class TagNonEmptyFilterAlt implements Predicate {
    @Override
    public final boolean test(Object object) {
        return TagsConfigLoader.hasTagNameAlt((Tag) object);
    }
}
