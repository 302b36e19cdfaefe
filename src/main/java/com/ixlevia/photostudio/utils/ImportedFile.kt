/*
 * Bundles an imported image's file name, optional path or document Uri, and bitmap.
 */
package com.ixlevia.photostudio.utils

import android.graphics.Bitmap
import android.net.Uri

open class ImportedFile(
    val nameWithExtension: String,
    val absolutePath: String?,
    val documentUri: Uri?,
    val bitmap: Bitmap
)
