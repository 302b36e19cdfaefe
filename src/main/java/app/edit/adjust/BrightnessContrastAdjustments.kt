/*
 * Holds brightness and contrast; copyOriginal is private and defaults to false.
 */
package app.edit.adjust

class BrightnessContrastAdjustments(val brightness: Int, val contrast: Int, private val copyOriginal: Boolean = false)
