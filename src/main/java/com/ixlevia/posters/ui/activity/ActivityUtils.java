/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.ixlevia.posters.ui.activity;

public final class ActivityUtils {
}
