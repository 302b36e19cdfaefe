/*
 * Creates a style from picture URIs with normal EXIF orientation and returns the builder's result.
 */
package com.ixlevia.posters.ui.activity

import android.media.ExifInterface
import android.net.Uri
import com.ixlevia.posters.utils.CustomStyleBuilder

internal suspend fun styleIdFromPictures(pictures: List<Uri?>?) =
    CustomStyleBuilder.createStyleFromPictures(pictures, ExifInterface.ORIENTATION_NORMAL)
