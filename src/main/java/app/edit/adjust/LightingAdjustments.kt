/*
 * Holds highlights, midtones and shadows; copyOriginal is private and defaults to false.
 */
package app.edit.adjust

class LightingAdjustments(val highlights: Int, val midtones: Int, val shadows: Int, private val copyOriginal: Boolean = false)
