/*
 * Holds two fixed integer resource identifiers as public constants for other code to reference.
 */
package com.ixlevia.pixabay;

public final class PixabayAttrIds {
    public static final int firstResourceId = 2130968863;
    public static final int secondResourceId = 2130969811;
}
