package com.ixlevia.photostudio.utils

import java.util.Locale

/**
 * Pack, tag and title names as the screens show them.
 */
object TextFormatter {
    /**
     * The first letter in upper case: "summer sale" gives "Summer sale"; null gives "".
     */
    @JvmStatic
    fun format(text: String?): String = text.orEmpty().replaceFirstChar { it.titlecase(Locale.getDefault()) }

    @JvmStatic
    fun capitalizeFirstLetter(text: String?): String = format(text)
}
