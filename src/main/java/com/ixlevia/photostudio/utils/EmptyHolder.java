/*
 * Declares a final class with no members of its own.
 */
package com.ixlevia.photostudio.utils;

public final class EmptyHolder {
}
