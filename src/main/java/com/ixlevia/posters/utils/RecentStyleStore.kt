package com.ixlevia.posters.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The styles used last, with the time each was added, kept in the shared preferences
 * "recent_styles".
 */
class RecentStyleStore(context: Context) {
    data class RecentStyle(val styleId: Int, val addedDate: Long?)

    private val prefs = context.getSharedPreferences("recent_styles", Context.MODE_PRIVATE)

    val styles: List<RecentStyle>
        get() = prefs.getString(KEY_STYLES, null)?.let {
            Gson().fromJson<List<RecentStyle>>(it, object : TypeToken<List<RecentStyle>>() {}.type)
        } ?: emptyList()

    fun getAll(): List<RecentStyle> = styles

    /** Records the style as used at the given time, replacing its earlier entry. */
    fun setUsageTime(styleId: Int, time: Long) {
        val updated = styles.filter { it.styleId != styleId } + RecentStyle(styleId, time)
        prefs.edit().putString(KEY_STYLES, Gson().toJson(updated)).apply()
    }

    private companion object {
        const val KEY_STYLES = "styles"
    }
}
