/*
 * Declares a final class that has no members at all.
 */
package com.ixlevia.photostudio.utils;

public final class UnusedPlaceholderP {
}
