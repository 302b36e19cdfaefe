package com.ixlevia.posters.utils.shift

/**
 * Represents an offset in the two-dimensional Cartesian coordinate system.
 * An offset can be multiplied by a scalar multiplier.
 */
data class ShiftOffset(val offsetX: Float, val offsetY: Float) {

    /**
     * Data class equality, so any offset equal to (0f, 0f) counts as zero.
     */
    val isZero: Boolean get() = this == zero

    /**
     * Returns a new ShiftOffset instance where both the x and y components
     * of this ShiftOffset instance have been multiplied by the specified multiplier.
     */
    operator fun times(multiplier: Float): ShiftOffset = ShiftOffset(
        offsetX * multiplier,
        offsetY * multiplier
    )

    companion object {
        // Shared immutable instance.
        val zero: ShiftOffset = ShiftOffset(0f, 0f)
    }
}
