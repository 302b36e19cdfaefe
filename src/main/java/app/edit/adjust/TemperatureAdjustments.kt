/*
 * Holds one temperature value; copyOriginal is private and defaults to false.
 */
package app.edit.adjust

class TemperatureAdjustments(val temperature: Int, private val copyOriginal: Boolean = false)
