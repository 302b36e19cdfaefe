/*
 * Describes a photo or other media entry with an optional path and uri, a date and an orientation.
 * Its media type also becomes the GalleryItem type. Equality and hash use path, uri, date and
 * orientation but ignore mediaType, so two entries that differ only in type compare equal.
 */
package app.posters.model

import com.ixlevia.posters.data.GalleryItemType

class GalleryMedia(
    var path: String?,
    var uri: String?,
    var date: Long,
    var orientation: Int,
    val mediaType: GalleryItemType = GalleryItemType.PHOTO
) : GalleryItem(mediaType) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GalleryMedia

        if (path != other.path) return false
        if (uri != other.uri) return false
        if (date != other.date) return false
        if (orientation != other.orientation) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path?.hashCode() ?: 0
        result = 31 * result + (uri?.hashCode() ?: 0)
        result = 31 * result + date.hashCode()
        result = 31 * result + orientation
        return result
    }

    override fun toString(): String {
        return "GalleryItemMedia(path=$path, uri=$uri, date=$date, orientation=$orientation, mediaType=$mediaType)"
    }
}
