/*
 * Enumerates six file kinds; declaration order fixes each constant's ordinal.
 */
package com.ixlevia.posters.data.style

enum class FileType {
    MASKED_PHOTO,
    FREE_PHOTO,
    ELEMENT,
    FILL,
    GIF,
    MASKED_VIDEO,
}
