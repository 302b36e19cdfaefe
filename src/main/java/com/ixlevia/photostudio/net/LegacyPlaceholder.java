/*
 * Holds one deprecated accessor whose body throws a NullPointerException on every call.
 */
package com.ixlevia.photostudio.net;

public class LegacyPlaceholder {
    @Deprecated
    public String[] getValues() { throw null; }
}
