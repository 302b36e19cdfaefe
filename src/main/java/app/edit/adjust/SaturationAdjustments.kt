/*
 * Holds one saturation value; copyOriginal is private and defaults to false.
 */
package app.edit.adjust

class SaturationAdjustments(val saturation: Int, private val copyOriginal: Boolean = false)
