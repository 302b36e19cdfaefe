/*
 * Pairs a data string with an info string, both non-null.
 */
package com.ixlevia.photostudio.utils.config

import androidx.annotation.Keep

data class MediaInfoData(@Keep val data: String, @Keep val info: String)
