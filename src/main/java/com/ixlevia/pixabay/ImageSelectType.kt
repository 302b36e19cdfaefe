/*
 * The two targets an image can be selected for.
 */
package com.ixlevia.pixabay

enum class ImageSelectType {
    BACKGROUND_SELECT,
    CHECK_ICON_SELECT
}
