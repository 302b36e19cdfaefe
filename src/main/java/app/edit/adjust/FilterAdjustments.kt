/*
 * Groups filter id, level, opacity, brightness, contrast, flip and rotate90 flags.
 */
package app.edit.adjust

class FilterAdjustments(val filterId: Int, val filterLevel: Int, val filterOpacity: Int, val filterBrightness: Int,
                        val filterContrast: Int, val flip: Boolean, val rotate90: Boolean)
