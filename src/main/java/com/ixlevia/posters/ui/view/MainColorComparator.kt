/*
 * Orders Palette swatches by population, largest first, by swapping the operands of compareValues.
 */
package com.ixlevia.posters.ui.view

import androidx.palette.graphics.Palette

class MainColorComparator<T> : Comparator<T> {
    // Descending order
    override fun compare(lhs: T, rhs: T) = compareValues((rhs as Palette.Swatch).population, (lhs as Palette.Swatch).population)
}
