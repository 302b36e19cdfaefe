package com.ixlevia.photostudio.utils

import android.graphics.Bitmap
import android.net.Uri

/**
 * label and uri may be null; a bitmap is always required.
 */
open class ImageFileInfo(val nameWithExtension: String, val label: String?, val uri: Uri?, val bitmap: Bitmap)
