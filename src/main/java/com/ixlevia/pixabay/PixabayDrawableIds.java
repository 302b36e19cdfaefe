/*
 * Holds four fixed integer resource identifiers as public constants for other code to reference.
 */
package com.ixlevia.pixabay;

public final class PixabayDrawableIds {
    public static final int firstResourceId = 2131231370;
    public static final int fourthResourceId = 2131231861;
    public static final int secondResourceId = 2131231577;
    public static final int thirdResourceId = 2131231613;
}
