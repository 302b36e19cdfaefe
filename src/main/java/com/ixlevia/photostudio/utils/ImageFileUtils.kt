/*
 * Writes edited images as PNG or JPEG and registers them with MediaStore when needed. saveImage
 * picks one of four routes: a plain file write inside the internal or the external app data
 * directory, a scoped-storage write through an existing or a found-or-inserted MediaStore entry,
 * or a legacy write to the file path with a MediaStore row for that path. Every route ends in
 * writeBitmap, which opens a stream through openImageOutputStream and compresses into it.
 */
package com.ixlevia.photostudio.utils

import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.ixlevia.photostudio.data.PhotoPath
import app.context.StudioLib
import logging.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

object ImageFileUtils {
    @JvmStatic
    @Throws(IOException::class)
    fun saveImage(image: Image): PhotoPath {
        // The display name alone selects the format: a name ending in ".png" is saved as PNG and
        // gets the PNG MIME type, and any other name is saved as JPEG.
        val isTransparent = image.displayName.endsWith(".png")
        val appContext = StudioLib.getAppContext()
        val imagePath = image.path
        // is sandbox save?
        if (imagePath != null && imagePath.startsWith(FileIOTools.getInternalDataDir(appContext))) {
            writeBitmap(image.bitmap, imagePath, null, isTransparent)
            return PhotoPath.fromFile(image.path)
        }
        // is external app data dir save?
        if (FileIOTools.getExternalDataDir(appContext) != null &&
            image.path != null &&
            image.path!!.startsWith(FileIOTools.getExternalDataDir(appContext)!!)
        ) {
            writeBitmap(image.bitmap, image.path!!, null, isTransparent)
            return PhotoPath.fromFile(image.path)
        }
        // Under scoped storage, an image that already has a non-empty uri is written through it.
        // Otherwise an entry named after the display name is found or created under
        // Pictures/<package> and then written.
        if (StorageUtils.isScopedStorage) {
            var photoUri: Uri?
            if (image.uri != null && image.uri.toString().isNotEmpty()) {
                writeBitmap(image.bitmap, image.path, image.uri, isTransparent)
                photoUri = image.uri
            } else {
                val mime = if (isTransparent) "image/png" else "image/jpeg"
                photoUri =
                    findOrInsertImage(image.displayName, mime) { uri: Uri? ->
                        uri?.let { ImageFileUtils.writeBitmap(image.bitmap, null, it, isTransparent) }
                    }
            }
            // The returned path comes from the uri, and photoUri is null when no MediaStore row
            // could be found or inserted.
            return PhotoPath.fromPathAndUri(MediaPathUtils.getPathFromUri(appContext, photoUri), photoUri?.toString())
        } else {
            // The legacy route needs a uri only for MediaStore: a missing one is registered from
            // the path before the bitmap is written.
            val path = image.path
            var uri = image.uri
            if (uri == null) {
                uri = registerImageInMediaStore(path, image.displayName)
            }
            writeBitmap(image.bitmap, path, uri, isTransparent)
            return PhotoPath.fromPathAndUri(path, uri?.toString())
        }
    }

    /**
     * When openImageOutputStream returns null because both the path and the uri are empty, nothing
     * is written and no error is raised. The stream is closed in every case, including after a
     * failed compress.
     */
    private fun writeBitmap(
        bitmap: Bitmap,
        fileName: String?,
        uri: Uri?,
        isTransparent: Boolean,
    ) {
        var os: OutputStream? = null
        try {
            os = openImageOutputStream(fileName, uri)
            os?.let {
                if (!compressBitmap(bitmap, it, isTransparent)) {
                    // Any false return from compress is reported as this IOException.
                    throw IOException("write failed: ENOSPC (No space left on device)")
                }
            }
        } finally {
            os?.close()
        }
    }

    private fun compressBitmap(
        bitmap: Bitmap,
        os: OutputStream,
        isTransparent: Boolean,
    ): Boolean {
        // The remote OUTPUT_QUALITY value is an index into DebugFlags.qualities, not a quality
        // value in itself.
        val quality =
            DebugFlags.qualities[StudioLib.getRemoteConfig().getInt("OUTPUT_QUALITY")]
        return bitmap.compress(
            if (isTransparent) {
                Bitmap.CompressFormat.PNG
            } else {
                Bitmap.CompressFormat.JPEG
            },
            quality,
            os,
        )
    }

    /** Matches [fileName] against [column]: the display name, or the DATA path when told. */
    @JvmStatic
    fun findImageUri(fileName: String?, column: String = android.provider.MediaStore.MediaColumns.DISPLAY_NAME): Uri? {
        // Returns the content uri of the first matching row. It returns null for a null name, when
        // there is no match, when the query returns null, or after a logged SecurityException.
        if (fileName == null) return null
        val projection = arrayOf(MediaStore.Images.ImageColumns._ID)
        val selection = "$column=?"
        val selectionArgs = arrayOf(fileName)
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return try {
            StudioLib.getAppContext().contentResolver
                .query(
                    collection,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToNext()) {
                        ContentUris.withAppendedId(
                            collection,
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)),
                        )
                    } else {
                        null
                    }
                }
        } catch (e: SecurityException) {
            Logger.logError(e)
            null
        }
    }

    /**
     * Reuses the row whose display name and relative path match, or inserts a new one. It runs
     * action on the result and then clears the pending flag, which a new row gets when it is
     * inserted, so the image stays hidden while it is being written. The action receives null when
     * the insert fails.
     */
    private fun findOrInsertImage(
        displayName: String,
        mime: String,
        action: (Uri?) -> Unit,
    ): Uri? {
        val projection = arrayOf(MediaStore.Images.ImageColumns._ID)
        val selection =
            "${android.provider.MediaStore.MediaColumns.DISPLAY_NAME}=? AND " +
                "${MediaStore.MediaColumns.RELATIVE_PATH}=?"
        val selectionArgs =
            arrayOf(
                displayName,
                Environment.DIRECTORY_PICTURES + File.separator + StudioLib.getPackageName() + File.separator,
            )
        val collection =
            MediaStore.Images.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL,
            )
        val contentResolver = StudioLib.getAppContext().contentResolver
        var newImage =
            contentResolver
                .query(
                    collection,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToNext()) {
                        ContentUris.withAppendedId(
                            collection,
                            cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)),
                        )
                    } else {
                        null
                    }
                }

        val values = ContentValues()
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)

        if (newImage == null) {
            // MediaStore dates are in seconds, so 12_345 ms becomes 12.
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + StudioLib.getPackageName(),
            )
            newImage = contentResolver.insert(collection, values)
        }

        // The finally block clears the pending flag and updates DATE_MODIFIED even if action
        // throws, so a failed write still leaves the row visible.
        try {
            action(newImage)
        } finally {
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            newImage?.let { contentResolver.update(it, values, null, null) }
        }

        return newImage
    }

    /**
     * Returns null when either argument is null. Otherwise the uri comes from a lookup by DATA
     * path, which covers legacy storage, where rows point at real file paths.
     */
    private fun registerImageInMediaStore(
        imagePath: String?,
        fileName: String?,
    ): Uri? {
        if (imagePath == null || fileName == null) return null
        val context = StudioLib.getAppContext()
        val imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // An existing entry with this path only gets DATE_MODIFIED bumped. Otherwise a new
        // row is inserted pointing at imagePath.
        var newImageUri: Uri? = findImageUri(imagePath, MediaStore.Images.Media.DATA)
        if (newImageUri == null) {
            val values =
                ContentValues().apply {
                    put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                    put(MediaStore.Images.Media.DATA, imagePath)
                }
            newImageUri = context.contentResolver.insert(imageCollection, values)
        } else {
            val values =
                ContentValues().apply {
                    put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000)
                }
            context.contentResolver.update(newImageUri, values, null, null)
        }
        return newImageUri
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun openImageOutputStream(
        imagePath: String?,
        uri: Uri?,
    ): OutputStream? {
        // Returns null only when there is neither a path nor a non-empty uri.
        if ((imagePath.isNullOrEmpty() && (uri == null || uri.toString().isEmpty()))) return null
        val context = StudioLib.getAppContext()
        var os: OutputStream? = null
        if (uri != null && uri.toString().isNotEmpty()) {
            try {
                // Mode "wt" opens for writing and truncates, so a shorter new image does not keep
                // trailing bytes of the old one.
                os = context.contentResolver.openOutputStream(uri, "wt")
            } catch (e: SecurityException) {
                // A SecurityException is logged and the code falls back to the file path. Any
                // other exception from openOutputStream propagates to the caller.
                Logger.logWarning(e)
            }
        }
        if (os == null) {
            // Reached when the uri is absent or could not be opened. Without a path there is
            // nothing to fall back to.
            if (imagePath.isNullOrEmpty()) throw FileNotFoundException("Cannot open output for $uri")
            os = FileOutputStream(imagePath)
        }
        return os
    }
}
