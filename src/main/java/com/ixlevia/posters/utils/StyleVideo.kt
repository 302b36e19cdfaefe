/*
 * Sealed base type pairing a style id with an optional video Uri.
 */
package com.ixlevia.posters.utils

import android.net.Uri

sealed class StyleVideo(val styleId: Int, private val videoUri: Uri?)
