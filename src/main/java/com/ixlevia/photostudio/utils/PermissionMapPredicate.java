/*
 * A raw Predicate that passes a permission name only when its map holds Boolean.TRUE for it.
 * MediaPermissionUtils.isGrantedFromMap uses it with allMatch over the requested permissions. and,
 * negate and or simply defer to the interface defaults.
 */
package com.ixlevia.photostudio.utils;


import java.util.Map;
import java.util.function.Predicate;

public final class PermissionMapPredicate implements Predicate {
    public final Map permissionMap;

    public PermissionMapPredicate(Map permissionMap) {
        super();
        this.permissionMap = permissionMap;
    }

    public Predicate and(Predicate other) {
        return Predicate.super.and(other);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate other) {
        return Predicate.super.or(other);
    }

    @Override
    public final boolean test(Object permission) {
        // A missing key, a null value or false all give false. Input that is not a String throws
        // ClassCastException at the cast.
        return MediaPermissionUtils.isTrueInMap(this.permissionMap, (String) permission);
    }
}
