package com.ixlevia.photostudio.utils

import android.graphics.Bitmap
import android.net.Uri

/**
 * path and uri may be null; a bitmap is always required.
 */
open class ImageFileInfo(val name: String, val path: String?, val uri: Uri?, val bitmap: Bitmap)
