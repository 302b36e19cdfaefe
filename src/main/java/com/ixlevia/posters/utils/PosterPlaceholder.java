/*
 * Declares an empty final class with no fields, methods or constructors of its own.
 */
package com.ixlevia.posters.utils;

public final class PosterPlaceholder {
}
