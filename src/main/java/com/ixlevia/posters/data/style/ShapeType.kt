/*
 * Enumerates two shape kinds; declaration order fixes each constant's ordinal.
 */
package com.ixlevia.posters.data.style

enum class ShapeType {
    RECTANGLE,
    CIRCLE,
}
