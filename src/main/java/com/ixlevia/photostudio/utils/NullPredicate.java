/*
 * Predicate that is true only for a null Miniature; removeIf uses it to drop missing entries.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Miniature;

import java.util.Objects;

import java.util.function.Predicate;

public final class NullPredicate implements Predicate<Miniature> {
    @Override
    public final boolean test(Miniature miniature) {
        return Objects.isNull(miniature);
    }
}
