package com.ixlevia.posters.utils

import android.content.Context

/**
 * A named, persisted set of flagged pack ids (favourites, albums), kept in the shared preferences
 * of that name in the order they were flagged.
 */
class FlagStore(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val ids: LinkedHashSet<Int> =
        prefs.getString(KEY_IDS, "")!!.split(',').mapNotNullTo(LinkedHashSet()) { it.toIntOrNull() }

    @Synchronized
    fun getFlag(id: Int): Boolean = ids.contains(id)

    @Synchronized
    fun setFlag(id: Int, flag: Boolean) {
        if (flag) ids.add(id) else ids.remove(id)
        save()
    }

    fun removeFlag(id: Int) = setFlag(id, false)

    @Synchronized
    fun removeIds(idList: List<Int>) {
        ids.removeAll(idList.toSet())
        save()
    }

    @Synchronized
    fun getPackIds(): List<Int> = ids.toList()

    @Synchronized
    fun hasItems(): Boolean = ids.isNotEmpty()

    fun hasFavorites(): Boolean = hasItems()

    fun hasChecked(): Boolean = hasItems()

    fun hasCheckedFavorites(): Boolean = hasItems()

    private fun save() {
        prefs.edit().putString(KEY_IDS, ids.joinToString(",")).apply()
    }

    private companion object {
        const val KEY_IDS = "ids"
    }
}
