/*
 * Sealed root of gallery list entries, each tagged with a GalleryItemType. Base equality requires
 * the same runtime class and the same type, so subclasses that carry no data are interchangeable.
 */
package app.posters.model

import com.ixlevia.posters.data.GalleryItemType

sealed class GalleryItem(val type: GalleryItemType) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GalleryItem

        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        return type.hashCode()
    }
}
