package com.ixlevia.posters.ui.view

import androidx.palette.graphics.Palette
import java.util.Comparator

// Orders swatches by population, most populous first
class ColorSwatchComparator : Comparator<Palette.Swatch> {
    /**
     * Comparing lhs against rhs inverts the natural order, giving a descending sort.
     */
    override fun compare(rhs: Palette.Swatch, lhs: Palette.Swatch): Int {
        return compareValues(lhs.population, rhs.population)
    }
}
