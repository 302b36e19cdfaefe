/*
 * A Predicate that is true for any non-null argument. Casting null to File passes, so null simply
 * gives false, while a non-null argument that is not a File throws ClassCastException.
 */
package com.ixlevia.photostudio.utils;

import java.util.Objects;

import java.io.File;
import java.util.function.Predicate;

public final class NonNullFilePredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return Objects.nonNull((File) obj);
    }

    /**
     * and, negate and or delegate to the interface's default implementations.
     */
    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }
}
