package testsupport

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's media store as far as the app asks it: a row per file added by its path (DATA), found by that
 * path or its id, its content read from the file.
 */
class MediaStoreFiles : ContentProvider() {
    private val paths = mutableListOf<String>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)).apply {
            // a row's uri names its id; a selection asks for a path or an id
            val id = uri.lastPathSegment?.toLongOrNull()
            paths.forEachIndexed { i, path ->
                if ((id == null || id == i + 1L) && (args.isNullOrEmpty() || args[0] == path || args[0] == "${i + 1}")) addRow(arrayOf(i + 1L, path))
            }
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        paths += values!!.getAsString(MediaStore.MediaColumns.DATA)
        return ContentUris.withAppendedId(uri, paths.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(paths[ContentUris.parseId(uri).toInt() - 1]), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = "image/jpeg"
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun register() {
            Robolectric.setupContentProvider(MediaStoreFiles::class.java, MediaStore.AUTHORITY)
        }
    }
}
