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

        // This is a substring match, and the first mode in enum order wins. For example,
        // "src_over" contains "src", so it matches SRC.
        return PorterDuff.Mode.values().find {
            name.lowercase(Locale.getDefault()).contains(
                it.name.lowercase(Locale.getDefault())
            )
        }
    }
}
