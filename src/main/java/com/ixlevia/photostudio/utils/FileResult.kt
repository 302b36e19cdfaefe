/*
 * Outcome of a file operation: shared success, or failure with optional cause.
 */
package com.ixlevia.photostudio.utils

sealed class FileResult {
    object Success : FileResult()
    class Failure(val exception: Throwable?) : FileResult()
}
