package com.ixlevia.photostudio.utils;

import j$.util.function.Predicate$_CC;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Matches a permission whose map entry is Boolean.TRUE. A missing key or a null or false value
 * fails. A non-String argument throws ClassCastException.
 */
public final class PermissionMapPredicate implements Predicate {
    public final Map permissionMap;

    public PermissionMapPredicate(Map permissionMap) {
        super();
        this.permissionMap = permissionMap;
    }

    public Predicate and(Predicate other) {
        return Predicate$_CC.$default$and(this, other);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate other) {
        return Predicate$_CC.$default$or(this, other);
    }

    @Override
    public final boolean test(Object permission) {
        return MediaPermissionUtils.isTrueInMap(this.permissionMap, (String) permission);
    }
}
