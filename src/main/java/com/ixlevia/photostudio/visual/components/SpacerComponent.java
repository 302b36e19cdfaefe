/*
 * Declares an empty final class with no fields or methods.
 */
package com.ixlevia.photostudio.visual.components;

public final class SpacerComponent {
}
