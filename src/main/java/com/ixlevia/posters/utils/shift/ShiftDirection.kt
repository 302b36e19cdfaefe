package com.ixlevia.posters.utils.shift

/**
 * Enumeration that defines the directions in which the object can be shifted.
 * Each direction holds the sign (`-1`, `0` or `+1`) of the shift along the `x` and `y` axes.
 */
enum class ShiftDirection(val signumX: Byte, val signumY: Byte) {

    /** No shift applied. */
    NONE(0, 0),

    /**
     * Horizontal shift direction.
     * - `x` component decreases
     * - `y` component does not change
     */
    LEFT(-1, 0),

    /**
     * Horizontal shift direction.
     * - `x` component increases
     * - `y` component does not change
     */
    RIGHT(+1, 0),

    /**
     * Vertical shift direction.
     * - `x` component does not change
     * - `y` component decreases
     */
    UP(0, -1),

    /**
     * Vertical shift direction.
     * - `x` component does not change
     * - `y` component increases
     */
    DOWN(0, +1),

    /** Shift to the horizontal center. */
    CENTER_HORIZONTAL(0, 0),

    /** Shift to the vertical center. */
    CENTER_VERTICAL(0, 0);

    /**
     * Computes a [ShiftOffset] for the current direction by applying
     * signumX and signumY to the base shift offsets.
     *
     * @param baseShiftOffsetX The base offset along the x-axis.
     * @param baseShiftOffsetY The base offset along the y-axis.
     * @return A [ShiftOffset] for current shift direction based on the signumX and signumY.
     */
    fun toShiftOffset(baseShiftOffsetX: Float, baseShiftOffsetY: Float): ShiftOffset =
        when (this) {
            // Only the x base is used. For example, base (10, 4) with LEFT gives (-10, 0).
            LEFT, RIGHT -> ShiftOffset(baseShiftOffsetX * signumX, 0f)
            // Only the y base is used. For example, base (10, 4) with UP gives (0, -4).
            UP, DOWN -> ShiftOffset(0f, baseShiftOffsetY * signumY)
            // Both center directions carry zero signs, so finite bases give zero components here.
            CENTER_HORIZONTAL, CENTER_VERTICAL -> ShiftOffset(baseShiftOffsetX * signumX, baseShiftOffsetY * signumY)
            // Returns the shared instance without multiplying, whatever the bases are.
            NONE -> ShiftOffset.zero
        }
}
