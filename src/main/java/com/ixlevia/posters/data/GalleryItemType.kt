/*
 * Kinds of entries a gallery list can show, one per constant.
 */
package com.ixlevia.posters.data

enum class GalleryItemType {
    PHOTO,
    SETTINGS,
    CAMERA,
    FOLDER,
    SIMPLE_STYLES,
    VIDEO
}
