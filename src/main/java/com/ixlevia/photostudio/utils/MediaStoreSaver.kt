/*
 * Encodes bitmaps to image files and keeps MediaStore in step with them. savePhoto picks the
 * route: images inside the app's internal or external data directory are written in place. Under
 * scoped storage, an existing uri is written, or else a pending entry under Pictures/<package> is
 * found or inserted and then filled. Otherwise the DATA path is registered first. Every write goes
 * through writeBitmap, which opens a stream, encodes PNG or JPEG and closes it. The result pairs
 * the path and uri that were used.
 */
package com.ixlevia.photostudio.utils

import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import app.context.StudioLib
import com.ixlevia.photostudio.utils.AppConstants
import logging.Logger
import com.ixlevia.photostudio.data.PhotoPath
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

object MediaStoreSaver {

    /**
     * Bitmap.compress ignores quality for PNG, so the configured level only affects JPEG output.
     * The config value is an index into AppConstants.qualityLevels, not a quality itself.
     */
    private fun encodeBitmap(bitmap: Bitmap, stream: OutputStream, isPng: Boolean): Boolean {
        // Config values are read on every save, so a changed quality setting applies to the next
        // image.
        val config = StudioLib.getRemoteConfig()
        val qualityIndex = config.getInt("OUTPUT_QUALITY")
        val quality = AppConstants.qualityLevels[qualityIndex]
        val format =
            if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        return bitmap.compress(format, quality, stream)
    }

    /** Matches [name] against [column]: the display name, or the DATA path when told. */
    @JvmStatic
    @JvmOverloads
    fun findImageUriByName(name: String?, column: String = MediaStore.Images.Media.DISPLAY_NAME): Uri? {
        name ?: return null
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val selection = "$column=?"
        val selectionArgs = arrayOf(name)
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val contentResolver = StudioLib.getAppContext().contentResolver

        var imageUri: Uri? = null
        try {
            val cursor = contentResolver.query(uri, projection, selection, selectionArgs, null)
                ?: return null
            cursor.use {
                // Only the first matching row is used when several images share the value.
                imageUri = if (it.moveToNext()) {
                    val idColumnIndex = it.getColumnIndex(MediaStore.Images.Media._ID)
                    val id = it.getLong(idColumnIndex)
                    ContentUris.withAppendedId(uri, id)
                } else null
            }
        } catch (e: SecurityException) {
            // A SecurityException from the query is logged, and the method returns null.
            Logger.instance.e(e)
        }
        return imageUri
    }

    /** Marks the entry as pending while [process] writes it, then publishes it. */
    private fun insertPendingImage(name: String, mimeType: String, process: (Uri?) -> Unit): Uri? {
        val context = StudioLib.getAppContext()
        val projection = arrayOf(MediaStore.Images.Media._ID)
        // Only this app's own folder is searched, so an image of the same name elsewhere is not
        // written over.
        val selection = MediaStore.Images.Media.DISPLAY_NAME + "=? AND " + MediaStore.Images.Media.RELATIVE_PATH + "=?"
        val selectionArgs = arrayOf<String?>(name, Environment.DIRECTORY_PICTURES + File.separator + StudioLib.getPackageName() + File.separator)
        // The primary external volume is used when the device lists it; otherwise the default
        // external images URI is used.
        val volumeNames = MediaStore.getExternalVolumeNames(context)
        val collection =
            if (volumeNames.contains("external_primary")) MediaStore.Images.Media.getContentUri("external_primary") else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        var uri: Uri? = null
        context.contentResolver.query(collection, projection, selection, selectionArgs, null)
            ?.use {
                // An entry already in the app folder with this name is reused and written over.
                if (it.moveToNext()) {
                    val idColumnIndex = it.getColumnIndex(MediaStore.Images.Media._ID)
                    val id = it.getLong(idColumnIndex)
                    uri = ContentUris.withAppendedId(collection, id)
                }
            }

        val values = ContentValues()
        // These values are written only for a new insert, so an entry found by the query is not
        // set pending; the finally block still sets IS_PENDING to 0 on either.
        values.put(MediaStore.Images.Media.IS_PENDING, 1)

        if (uri == null) {
            // MediaStore date columns hold seconds, hence the division by 1000.
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + StudioLib.getPackageName()
            )
            // insert can return null; process then receives null and no update follows.
            uri = context.contentResolver.insert(collection, values)
        }

        // The finally block clears the pending flag and sets DATE_MODIFIED even when process
        // throws; the exception still propagates.
        try {
            process(uri)
        } finally {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            if (uri != null) context.contentResolver.update(uri, values, null, null)
        }

        return uri
    }

    /**
     * Registers the file by its DATA path when no entry with this path exists, otherwise only
     * bumps DATE_MODIFIED. Returns null for a null path or name.
     */
    private fun registerMediaFile(path: String?, name: String?): Uri? {
        path ?: return null
        name ?: return null

        val context = StudioLib.getAppContext()
        val contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Looks up an existing entry by its full path in the DATA column.
        var imageUri = findImageUriByName(path, MediaStore.Images.Media.DATA)

        if (imageUri == null) {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            values.put(MediaStore.Images.Media.DATA, path)
            imageUri = context.contentResolver.insert(contentUri, values)
        } else {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            context.contentResolver.update(imageUri, values, null, null)
        }

        return imageUri
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun openImageOutputStream(path: String?, fileUri: Uri?): OutputStream? {
        // Returns null only when both are empty; writeBitmap then writes nothing and reports no
        // error.
        if (path.isNullOrEmpty() && fileUri?.toString().isNullOrEmpty()) return null

        val context = StudioLib.getAppContext()
        var stream: OutputStream? = null

        if (fileUri != null && fileUri.toString().isNotEmpty()) {
            try {
                // Mode "wt" truncates, so bytes from a longer earlier image do not remain after
                // the new one.
                stream = context.contentResolver.openOutputStream(fileUri, "wt")
            } catch (e: SecurityException) {
                // The exception is reported, and the path is tried below.
                Logger.instance.report(e)
            }
        }

        // This branch is also taken when the resolver returns null or throws; with no path, the
        // FileNotFoundException names the uri.
        if (stream == null) {
            stream = FileOutputStream(path ?: throw FileNotFoundException("Cannot open output for $fileUri"))
        }

        return stream
    }

    @JvmStatic
    @Throws(IOException::class)
    fun savePhoto(image: ImageFileInfo): PhotoPath {
        val name = image.name
        // The suffix check is case-sensitive: "a.png" is saved as PNG, but "a.PNG" as JPEG.
        val isPng = name.endsWith(".png")

        // Files in the app's own data directories are written in place and get no MediaStore
        // entry; the result holds only the path.
        if (image.path?.startsWith(FileIOTools.getInternalDataDir(StudioLib.getAppContext())) == true) {
            writeBitmap(image.bitmap, image.path, null, isPng)
            return PhotoPath.ofPath(image.path)
        }

        val externalDataDir: String? = FileIOTools.getExternalDataDir(StudioLib.getAppContext())
        if (externalDataDir != null && image.path?.startsWith(externalDataDir) == true) {
            writeBitmap(image.bitmap, image.path, null, isPng)
            return PhotoPath.ofPath(image.path)
        }

        if (ScopedStorageUtils.isScopedStorage()) {
            var uri = image.uri
            // A null or empty uri means no entry is known yet, so a pending entry is created or
            // reused and written through its uri alone.
            if (uri?.toString().isNullOrEmpty()) {
                val mimeType = if (isPng) "image/png" else "image/jpeg"
                uri = insertPendingImage(name, mimeType) {
                    writeImageToUri(image, isPng, it)
                }
            } else {
                writeBitmap(image.bitmap, image.path, uri, isPng)
            }
            // The path is resolved back from the uri, which is still null here if the insert
            // failed.
            return PhotoPath.of(ContentUriUtils.getFilePath(StudioLib.getAppContext(), uri), uri?.toString())
        } else {
            var path = image.path
            var uri = image.uri

            if (uri == null) {
                // Registering before writing gives the file an entry; if registration yields null,
                // writeBitmap falls back to the path alone.
                uri = registerMediaFile(path, name)
            }

            writeBitmap(image.bitmap, path, uri, isPng)
            return PhotoPath.of(path, uri?.toString())
        }
    }

    private fun writeImageToUri(image: ImageFileInfo, isPng: Boolean, uri: Uri?) {
        writeBitmap(image.bitmap, null, uri, isPng)
    }

    private fun writeBitmap(bitmap: Bitmap, path: String?, uri: Uri?, isPng: Boolean) {
        var stream: OutputStream? = null
        try {
            stream = openImageOutputStream(path, uri)
            if (stream != null) {
                val success = encodeBitmap(bitmap, stream, isPng)
                // Any false from compress becomes this IOException, whatever the cause.
                if (!success) {
                    throw IOException("write failed: ENOSPC (No space left on device)")
                }
            }
        } finally {
            // Closing in finally releases the stream even when encoding throws.
            stream?.close()
        }
    }
}
