package com.ixlevia.photostudio.utils;

import j$.util.Objects;
import j$.util.function.Predicate$_CC;

import java.io.File;
import java.util.function.Predicate;

/**
 * True for any non-null argument. The argument is cast to File first, so an object of another type
 * throws ClassCastException.
 */
public final class NonNullFilePredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return Objects.nonNull((File) obj);
    }

    /**
     * and, negate and or delegate to the j$ default implementations.
     */
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }
}
