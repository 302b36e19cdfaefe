/*
 * Ten alignment modes, each pairing edges or naming a centring axis.
 */
package com.ixlevia.posters.utils

enum class AlignType {
    TOP_TO_TOP,
    RIGHT_TO_RIGHT,
    BOTTOM_TO_BOTTOM,
    LEFT_TO_LEFT,
    TOP_TO_BOTTOM,
    RIGHT_TO_LEFT,
    BOTTOM_TO_TOP,
    LEFT_TO_RIGHT,
    VERTICAL_CENTER,
    HORIZONTAL_CENTER
}
