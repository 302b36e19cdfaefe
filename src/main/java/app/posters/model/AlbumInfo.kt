/*
 * Models one gallery album: its name, optional thumbnail and path, the media collected into it,
 * and a checked flag stored per album. The flag is read from StudioLib.getRemoteConfig() when the
 * object is built. setChecked writes it back only when the value changes. Both use a key built
 * from the path, or from the album name when the path is null.
 */
package app.posters.model

import android.net.Uri
import android.os.Environment
import app.context.StudioLib
import com.ixlevia.posters.data.GalleryItemType

class AlbumInfo (val albumName: String, var thumbnailUri: Uri?, val path: String?) {
    /**
     * Filled by addMedia and addAllMedia. It is left out of equals and hashCode, so albums with
     * different contents can still compare equal.
     */
    val media = mutableListOf<GalleryMedia>()
    private var checked: Boolean

    init {
        // Camera and download folders are checked by default
        val default = if (cameraFolders.any { cameraFolders.contains(albumName) }) "1" else "0"
        // Example: a null path and albumName "Camera" give the key ALBUM_CHECKED plus Camera, with
        // default "1".
        checked = StudioLib.getRemoteConfig().getBoolean(CHECKED_KEY + (path ?: albumName), default)
    }

    fun addAllMedia(media: List<GalleryMedia>) {
        this.media.addAll(media)
    }

    fun addMedia(media: GalleryMedia) {
        this.media.add(media)
    }

    fun isChecked(): Boolean = checked

    fun setChecked(isChecked: Boolean) {
        if (checked != isChecked) {
            checked = isChecked
            StudioLib.getRemoteConfig().setBoolean(CHECKED_KEY + (path ?: albumName), isChecked)
        }
    }

    fun hasPhotos(): Boolean {
        return media.isNotEmpty() && media.any { it.mediaType == GalleryItemType.PHOTO }
    }

    fun hasThumbnail(): Boolean = thumbnailUri != null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AlbumInfo

        if (albumName != other.albumName) return false
        if (thumbnailUri != other.thumbnailUri) return false
        if (path != other.path) return false

        return true
    }

    override fun hashCode(): Int {
        var result = albumName.hashCode()
        result = 31 * result + (thumbnailUri?.hashCode() ?: 0)
        result = 31 * result + (path?.hashCode() ?: 0)
        return result
    }

    companion object {
        private const val CHECKED_KEY = "ALBUM_CHECKED"
        private val cameraFolders = arrayListOf(Environment.DIRECTORY_DCIM, "Camera", Environment.DIRECTORY_DOWNLOADS)
    }
}
