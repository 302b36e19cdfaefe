package com.ixlevia.photostudio.utils

import android.graphics.PorterDuff
import java.util.Locale

/**
 * Finds a `PorterDuff.Mode` by matching its lower-case name against the given name.
 */
object PorterDuffModeParser {
    @JvmStatic
    fun findPorterDuffMode(name: String?): PorterDuff.Mode? {
        name ?: return null
        if (name.isEmpty()) return null

        // This is a substring match, and the longest matching mode name wins. For example,
        // "src_over" contains "src", but it matches SRC_OVER.
        return PorterDuff.Mode.values().filter {
            name.lowercase(Locale.getDefault()).contains(
                it.name.lowercase(Locale.getDefault())
            )
        }.maxByOrNull { it.name.length }
    }
}
