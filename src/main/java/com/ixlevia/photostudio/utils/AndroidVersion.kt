package com.ixlevia.photostudio.utils

import android.os.Build

/** The platform version checks the font and media code branches on. */
object AndroidVersion {
    @JvmStatic
    val isAtLeastQ: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun isAtLeastOreo(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
