/*
 * Holds one fixed integer resource identifier as a public constant.
 */
package com.ixlevia.pixabay;

public final class PixabayColorIds {
    public static final int resourceId = 2131100669;
}
