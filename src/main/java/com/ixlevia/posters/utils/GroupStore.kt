/*
 * Keeps groups from the packs config in a sku-keyed, insertion-ordered map that is locked on
 * itself. getGroup and getNonEmptyGroups load the map when it is empty. Each load replaces the map
 * and hands its values to the app's category registry.
 */
package com.ixlevia.posters.utils

import app.context.StudioLib
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.config.AppRemoteConfig
import posters.config.Category

class GroupStore {

    private val groups: MutableMap<String, Category> = LinkedHashMap()

    /**
     * Does not load the map. It searches ids, not styleIds, and returns the first match in map
     * order.
     */
    fun findGroupByStyleId(styleId: Int): Category? {
        synchronized(groups) {
            for ((_, value) in groups) {
                if (value.ids?.contains(styleId) == true) {
                    return value
                }
            }
        }
        return null
    }
    fun getGroup(groupSku: String): Category? {
        synchronized(groups) {
            if (groups.isEmpty()) {
                loadGroups()
            }
            return groups[groupSku]
        }
    }

    fun getNonEmptyGroups(): List<Category> {
        return synchronized(groups) {
            if (groups.isEmpty()) {
                loadGroups()
            }

            groups.values.filter { it.styleIds.isNotEmpty() }
        }
    }

    fun loadGroups() {
        val config =
            (StudioLib.getPacksConfig().getConfig(true) as AppRemoteConfig)
        val groups = ArrayList<Category>()
        // An empty config list returns before the map is touched, so old groups stay, and an empty
        // map reloads on every getter call.
        if (config.groups.isEmpty()) return
        else for (category in config.groups) {
            groups.add(category!!)
        }
        synchronized(this.groups) {
            this@GroupStore.groups.clear()
            for (category in groups) {
                this@GroupStore.groups[category.sku] = category
            }

            App.categoryRegistry.update(this.groups.values)
        }
    }

    companion object

}
