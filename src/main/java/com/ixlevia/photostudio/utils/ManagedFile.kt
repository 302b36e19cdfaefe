/*
 * Opens an image's EXIF data from a content URI or a file path, trying the URI first. create
 * returns a ManagedFile over an opened descriptor when the URI works and falls back to the path
 * otherwise. It gives null when both are empty or fail, and it swallows the exceptions. The caller
 * owns the result and calls closeStreams to release the descriptor.
 */
package com.ixlevia.photostudio.utils

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream

/**
 * ExifInterface over either a file path or a ParcelFileDescriptor. The descriptor is kept so
 * closeStreams can release it.
 */
class ManagedFile : ExifInterface {
    private var parcelFileDescriptor: ParcelFileDescriptor? = null
    private var inputStream: InputStream? = null

    @Throws(IOException::class)
    constructor(filename: String) : super(filename)

    @Throws(IOException::class)
    constructor(parcelFileDescriptor: ParcelFileDescriptor) : super(parcelFileDescriptor.fileDescriptor) {
        this.parcelFileDescriptor = parcelFileDescriptor
    }

    fun closeStreams() {
        FileIOTools.close(parcelFileDescriptor)
        FileIOTools.close(inputStream)
    }

    companion object Factory {

        @JvmStatic
        fun open(context: Context, filePath: String?, fileUri: String?): ManagedFile? =
            create(context, filePath, fileUri)

        fun create(context: Context, filePath: String?, fileUri: String?): ManagedFile? {
            if (!fileUri.isNullOrEmpty()) {
                try {
                    // Read-write mode lets changed attributes be saved back through the
                    // descriptor.
                    context.contentResolver.openFileDescriptor(Uri.parse(fileUri), "rw")?.let {
                        try {
                            return ManagedFile(it)
                        } catch (_: Exception) {
                            // No object owns the descriptor when parsing fails, so it is closed
                            // here before the path is tried.
                            FileIOTools.close(it)
                        }
                    }
                } catch (_: Exception) { }
            }

            if (!filePath.isNullOrEmpty()) {
                return try {
                    ManagedFile(filePath)
                } catch (_: Exception) {
                    null
                }
            }

            return null
        }
    }
}
