package com.ixlevia.photostudio.utils

import java.io.File
import java.io.InputStream

/**
 * Copies a downloaded stream into the file at path. The result is LoadResult.Loading once the file
 * is written, or a Failure with the cause.
 */
class FileStreamWriter(private val path: String, private val input: InputStream) {
    fun write(): LoadResult = try {
        File(path).outputStream().use { input.copyTo(it) }
        LoadResult.Loading
    } catch (e: Exception) {
        LoadResult.Failure(e)
    }
}
