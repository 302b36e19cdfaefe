/*
 * Declares a final class that has no members.
 */
package com.ixlevia.photostudio.data;

public final class PhotoConstants {
}
