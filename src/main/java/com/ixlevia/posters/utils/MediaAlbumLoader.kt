/*
 * Builds the gallery's albums and media from MediaStore. queryAlbums reads image rows and then
 * video rows, merging each video album into the image album with the same name and folder path.
 * loadAlbums flattens either all albums or only the checked ones into GalleryMedia sorted newest
 * first. Albums are keyed by the folder that holds each file, and are checked automatically when
 * storage permission is granted. Query errors are logged, and whatever was read up to that point
 * is returned.
 */
package com.ixlevia.posters.utils

import android.content.ContentUris
import android.database.Cursor
import android.provider.MediaStore
import app.context.StudioLib
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.utils.ScopedStorageUtils
import com.ixlevia.posters.data.GalleryItemType
import timber.log.Timber
import app.posters.model.AlbumInfo
import app.posters.model.GalleryMedia
import java.util.HashMap

object MediaAlbumLoader {
    /**
     * Runs a full MediaStore scan on every call. With onlyCheckedAlbums it takes media from
     * checked albums only, marking the first album checked if none is; otherwise it takes media
     * from all albums. Videos are dropped unless withVideo is set.
     */
    @JvmStatic
    fun loadAlbums(onlyCheckedAlbums: Boolean, withVideo: Boolean): MutableList<GalleryMedia> {
        val galleryMediaList: MutableList<GalleryMedia> = ArrayList()
        val albumsList = queryAlbums()
        galleryMediaList.addAll(if (onlyCheckedAlbums) collectCheckedItems(albumsList, withVideo) else collectItems(albumsList, withVideo))
        return galleryMediaList
    }

    /**
     * Reads image albums and then merges video albums into them, returning a fresh list on every
     * call.
     */
    @JvmStatic
    fun queryAlbums(): MutableList<AlbumInfo> {
        val albumsList: MutableList<AlbumInfo> = ArrayList()
        var filesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val resolver = StudioLib.getAppContext().contentResolver
        try {
            // A null projection returns every column. The use block closes the cursor, and a null
            // cursor adds nothing.
            resolver.query(filesUri, null, null, null, null)?.use { cursor -> albumsList.addAll(readImageAlbums(cursor)) }
        } catch (e: Exception) {
            // A failed image query is only logged, so video albums are still read.
            Timber.e(e)
        }
        filesUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        try {
            resolver.query(filesUri, null, null, null, null)?.use { cursor ->
                for (album in readVideoAlbums(cursor)) {
                    // A video album merges into an image album only when both display name and
                    // folder path match, and its media is appended after the images. Unmatched
                    // video albums are added at the end, outside the Camera-first order that each
                    // part was sorted in.
                    val existAlbumInfo = albumsList.firstOrNull { it.albumName == album.albumName && it.path == album.path }
                    if (existAlbumInfo != null) {
                        existAlbumInfo.addAllMedia(album.media)
                    } else {
                        albumsList.add(album)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return albumsList
    }

    /**
     * Flattens every album, optionally without videos, and sorts newest first by date. The sort is
     * stable, so items with equal dates keep album order.
     */
    private fun collectItems(albumList: MutableList<AlbumInfo>, withVideo: Boolean): MutableList<GalleryMedia> {
        val allItems: MutableList<GalleryMedia> = ArrayList()
        for (album in albumList) {
            val media = if (withVideo) album.media else album.media.filter { item: GalleryMedia -> item.mediaType != GalleryItemType.VIDEO }
            allItems.addAll(media)
        }
        if (allItems.size > 1) {
            allItems.sortWith(compareByDescending { it.date })
        }
        return allItems
    }

    private fun collectCheckedItems(albumList: MutableList<AlbumInfo>, withVideo: Boolean): MutableList<GalleryMedia> {
        val allItems: MutableList<GalleryMedia> = ArrayList()
        var hasChecked = false
        for (album in albumList) {
            if (album.isChecked()) {
                val media = if (withVideo) album.media else album.media.filter { item: GalleryMedia -> item.mediaType != GalleryItemType.VIDEO }
                allItems.addAll(media)
                hasChecked = true
            }
        }
        // With no checked album, the first album in list order (a Camera folder if one exists) is
        // marked checked in place, so later calls find it checked. If that album holds only videos
        // and withVideo is false, the result is empty.
        if (!hasChecked && albumList.isNotEmpty()) {
            val album = albumList[0]
            album.setChecked(true)
            val media = if (withVideo) album.media else album.media.filter { item: GalleryMedia -> item.mediaType != GalleryItemType.VIDEO }
            allItems.addAll(media)
        }
        if (allItems.size > 1) {
            allItems.sortWith(compareByDescending { it.date })
        }
        return allItems
    }

    /**
     * Returns the folder segment just before the file name, so "/storage/DCIM/Camera/a.jpg" gives
     * "Camera". With fewer than two slashes, as in "/a.jpg", the whole path comes back.
     */
    private fun getParentFolderName(path: String): String {
        var name = path
        val rootIdx = path.lastIndexOf("/")
        if (rootIdx > -1) {
            val prevIdx = path.lastIndexOf("/", rootIdx - 1)
            if (prevIdx != -1) name = path.substring(prevIdx + 1, rootIdx)
        }
        return name
    }

    /**
     * Strips the file name, so "/storage/DCIM/Camera/a.jpg" gives "/storage/DCIM/Camera", the key
     * that groups files into albums. A path with no slash is returned unchanged.
     */
    private fun getRootFolderPath(path: String): String {
        var name = path
        val rootIdx = path.lastIndexOf("/")
        if (rootIdx > -1) name = path.substring(0, rootIdx)
        return name
    }

    /**
     * Turns image rows into one AlbumInfo per folder, in first-seen order, then sorts them Camera
     * first. A null or empty cursor returns an empty list.
     */
    private fun readImageAlbums(cursor: Cursor?): MutableList<AlbumInfo> {
        val albumsList: MutableList<AlbumInfo> = ArrayList()
        if (cursor != null && cursor.moveToFirst()) {
            // Read once per pass; it decides whether albums are checked automatically below.
            val hasPermission = PermissionUtils.hasStoragePermission(StudioLib.getAppContext())
            try {
                val idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val albumNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                val dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
                val orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)
                val sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
                val filePathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                var lastRootTakenTime: Long = 0
                val hashMap: MutableMap<String, AlbumInfo> = HashMap()
                var isFirst = true
                // isFirst lets the body run on the row that moveToFirst already selected; after
                // that, moveToNext advances until it returns false.
                while (isFirst || cursor.moveToNext()) {
                    val size = cursor.getInt(sizeColumn)
                    // Rows with a size of zero or less are skipped before any path lookup.
                    if (size > 0) {
                        var dateTaken = cursor.getLong(dateColumn)
                        val originUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn))
                        val filePath = if (cursor.isNull(filePathColumn)) null else cursor.getString(filePathColumn)
                        // When the DATA column is null, the path is resolved from the content Uri;
                        // if that also gives null, the row is skipped.
                        val path = filePath ?: ContentUriUtils.getFilePath(StudioLib.getAppContext(), originUri)
                        // add only external files
                        if (path != null && !path.startsWith("/data/") && !path.contains("biz_style_v9_") && !path.contains("/style_previews/")) {
                            // A null BUCKET_DISPLAY_NAME falls back to the parent folder name. Two
                            // folders with the same name still stay separate albums, because the
                            // map key is the full folder path.
                            val albumName = (if (cursor.isNull(albumNameColumn)) null else cursor.getString(albumNameColumn)) ?: getParentFolderName(path)
                            val rootAlbumFolder = getRootFolderPath(path)
                            // image folders
                            var albumInfo = hashMap[rootAlbumFolder]
                            if (albumInfo == null) {
                                // The first row seen in a folder creates the album with that row's
                                // Uri; later rows from the same folder reuse it through the map.
                                albumInfo = AlbumInfo(albumName, originUri, rootAlbumFolder)
                                hashMap[rootAlbumFolder] = albumInfo
                                albumsList.add(albumInfo)
                            }
                            // lastRootTakenTime is one value for the whole cursor, not one per
                            // album. A row takes over the thumbnail when its album has none, or
                            // when its DATE_TAKEN is not older than the stored value. Example: a
                            // row dated 100 in A, then 50 in B, then 80 in A. B gets the thumbnail
                            // because it had none, and A's thumbnail changes because 50 <= 80.
                            if (!albumInfo.hasThumbnail() || lastRootTakenTime <= dateTaken) {
                                lastRootTakenTime = dateTaken
                                albumInfo.thumbnailUri = originUri
                            } else {
                                dateTaken = lastRootTakenTime
                            }
                            albumInfo.addMedia(
                                GalleryMedia(
                                    mediaType = GalleryItemType.PHOTO,
                                    path = path,
                                    uri = originUri.toString(),
                                    date = cursor.getLong(dateColumn),
                                    orientation = cursor.getInt(orientationColumn)
                                )
                            )
                            // automatic select albums with any image
                            if (hasPermission && !albumInfo.isChecked()) {
                                // Without storage permission no album is checked here, and
                                // collectCheckedItems falls back to the first album.
                                albumInfo.setChecked(true)
                            }
                        }
                    }
                    isFirst = false
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
            // sort albums by priority
            albumsList.sortWith(AlbumCameraFirstComparator("/Camera"))
        }
        return albumsList
    }

    /**
     * Mirrors readImageAlbums for video rows. Items use the Video content Uri, type VIDEO and
     * orientation 0, and the same path filters, folder grouping, thumbnail rule and automatic
     * checking apply.
     */
    private fun readVideoAlbums(cursor: Cursor?): MutableList<AlbumInfo> {
        val albumsList: MutableList<AlbumInfo> = ArrayList()
        if (cursor != null && cursor.moveToFirst()) {
            val hasPermission = PermissionUtils.hasStoragePermission(StudioLib.getAppContext())
            try {
                val idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val albumNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                val dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)
                val sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
                val filePathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                var lastRootTakenTime: Long = 0
                val hashMap: MutableMap<String, AlbumInfo> = HashMap()
                var isFirst = true
                while (isFirst || cursor.moveToNext()) {
                    val size = cursor.getLong(sizeColumn)
                    if (size > 0) {
                        var dateTaken = cursor.getLong(dateColumn)
                        val originUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn))
                        val videoPath = if (cursor.isNull(filePathColumn)) null else cursor.getString(filePathColumn)
                        val path = videoPath ?: ContentUriUtils.getFilePath(StudioLib.getAppContext(), originUri)
                        if (path != null && !path.startsWith("/data/") && !path.contains("biz_style_v9_") && !path.contains("/style_previews/")) {
                            val albumName = (if (cursor.isNull(albumNameColumn)) null else cursor.getString(albumNameColumn)) ?: getParentFolderName(path)
                            val rootAlbumFolder = getRootFolderPath(path)
                            var albumInfo = hashMap[rootAlbumFolder]
                            if (albumInfo == null) {
                                albumInfo = AlbumInfo(albumName, originUri, rootAlbumFolder)
                                hashMap[rootAlbumFolder] = albumInfo
                                albumsList.add(albumInfo)
                            }
                            if (!albumInfo.hasThumbnail() || lastRootTakenTime <= dateTaken) {
                                lastRootTakenTime = dateTaken
                                albumInfo.thumbnailUri = originUri
                            } else {
                                dateTaken = lastRootTakenTime
                            }
                            val galleryMedia = GalleryMedia(
                                mediaType = GalleryItemType.VIDEO,
                                path = path,
                                uri = originUri.toString(),
                                date = cursor.getLong(dateColumn),
                                orientation = 0
                            )
                            albumInfo.addMedia(galleryMedia)
                            // automatic select albums with any media
                            if (hasPermission && !albumInfo.isChecked()) {
                                albumInfo.setChecked(true)
                            }
                        }
                    }
                    isFirst = false
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
            // sort albums by priority
            albumsList.sortWith(VideoAlbumCameraFirstComparator("/Camera"))
        }
        return albumsList
    }

    // comparators
    class AlbumCameraFirstComparator internal constructor(private val cameraFolderName: String) : Comparator<AlbumInfo> {
        /**
         * Albums whose path ends with the camera folder name come first, and a null path is read
         * as empty. Within each group, albums are ordered by albumName with case-sensitive String
         * comparison, so "Zoo" sorts before "apps".
         */
        override fun compare(lhs: AlbumInfo, rhs: AlbumInfo): Int {
            val leftPath = lhs.path ?: ""
            val rightPath = rhs.path ?: ""
            if (leftPath.endsWith(cameraFolderName) && rightPath.endsWith(cameraFolderName)) {
                return lhs.albumName.compareTo(rhs.albumName)
            }
            if (leftPath.endsWith(cameraFolderName)) {
                return -1
            }
            return if (rightPath.endsWith(cameraFolderName)) {
                +1
            } else lhs.albumName.compareTo(rhs.albumName)
        }
    }

    class VideoAlbumCameraFirstComparator internal constructor(private val cameraFolderName: String) : Comparator<AlbumInfo> {
        /**
         * Same ordering as AlbumCameraFirstComparator, used for the video album list.
         */
        override fun compare(lhs: AlbumInfo, rhs: AlbumInfo): Int {
            val leftPath = lhs.path ?: ""
            val rightPath = rhs.path ?: ""
            if (leftPath.endsWith(cameraFolderName) && rightPath.endsWith(cameraFolderName)) {
                return lhs.albumName.compareTo(rhs.albumName)
            }
            if (leftPath.endsWith(cameraFolderName)) {
                return -1
            }
            return if (rightPath.endsWith(cameraFolderName)) {
                +1
            } else lhs.albumName.compareTo(rhs.albumName)
        }
    }
}
