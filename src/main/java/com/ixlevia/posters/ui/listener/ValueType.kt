/*
 * Enumerates the kinds of value that can be reported, from fills and borders to ids and URIs.
 */
package com.ixlevia.posters.ui.listener

enum class ValueType {
    FILL,
    ELEMENT_FILL,
    BORDER,
    TEXT_BORDER,
    GLOW,
    TEXTURE,
    CUSTOM_BACKGROUND,
    GRADIENT,
    BACKGROUND_COLOR,
    BACKGROUND_PATH,
    SHADOW,
    STYLE,
    ORIGINAL_ID,
    URI
}
