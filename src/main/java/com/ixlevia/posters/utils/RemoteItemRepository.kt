/*
 * Caches keyword lists read from the remote pack config and fills them lazily on first access.
 * simpleItems holds one id-less entry per emptySearch string. mainItems merges entries that share
 * a keyword, and extendedItems adds an entry for each synonym; both are built in one loadMainItems
 * pass.
 */
package com.ixlevia.posters.utils

import app.context.StudioLib
import com.ixlevia.posters.utils.config.AppRemoteConfig
import posters.config.KeywordConfig

class RemoteItemRepository {
    private var mainItemsList: MutableList<KeywordConfig> = ArrayList()
    private var extendedItemsList: MutableList<KeywordConfig> = ArrayList()
    private var simpleItemsList: MutableList<KeywordConfig> = ArrayList()

    val simpleItems: List<KeywordConfig>
        get() {
            // An empty list triggers a load on every access, so an empty config is reread each
            // time.
            if (simpleItemsList.isEmpty()) {
                loadSimpleItems()
            }
            return simpleItemsList
        }

    val mainItems: List<KeywordConfig>
        get() {
            if (mainItemsList.isEmpty()) {
                loadMainItems()
            }
            return mainItemsList
        }

    val extendedItems: List<KeywordConfig>
        get() {
            if (extendedItemsList.isEmpty()) {
                // extendedItems is filled by loadMainItems together with mainItems.
                loadMainItems()
            }
            return extendedItemsList
        }

    fun loadSimpleItems() {
        val packsConfig = StudioLib.getPacksConfig().getConfig(true) as AppRemoteConfig
        // An empty emptySearch leaves any previously loaded list untouched.
        if (packsConfig.emptySearch.isEmpty()) {
            return
        }
        synchronized(simpleItemsList) {
            simpleItemsList.clear()
            for (keyword in packsConfig.emptySearch) {
                simpleItemsList.add(KeywordConfig(keyword, ArrayList(), null))
            }
        }
    }

    fun loadMainItems() {
        val packsConfig = StudioLib.getPacksConfig().getConfig(true) as AppRemoteConfig
        if (packsConfig.keywords.isEmpty()) {
            return
        }

        synchronized(mainItemsList) {
            synchronized(extendedItemsList) {
                mainItemsList.clear()
                for (config in packsConfig.keywords) {
                    // Duplicate keywords collapse into the first entry, which is the config object
                    // itself, so its ids list grows in place. ("cat",[1,2]) and ("cat",[2,3])
                    // become "cat" with [1,2,3].
                    val existConfig = mainItemsList.find { c: KeywordConfig -> c.keyword == config.keyword }
                    if (existConfig == null) {
                        mainItemsList.add(config)
                    } else {
                        val uniqueIds = config.ids.filter { id: Int -> !existConfig.ids.contains(id) }
                        existConfig.ids.addAll(uniqueIds)
                    }
                }

                extendedItemsList.clear()
                // extendedItemsList holds the same objects as mainItemsList, so ids merged into a
                // synonym that is also a main keyword appear in mainItems too. For "cat" [1] with
                // synonym "kitten", a new "kitten" entry gets a copy of [1], or 1 is appended to
                // an existing "kitten".
                extendedItemsList.addAll(mainItemsList)
                for (config in mainItemsList) {
                    for (synonym in config.synonyms ?: emptyList()) {
                        val existedItem = extendedItemsList.find { c: KeywordConfig -> c.keyword == synonym }
                        if (existedItem != null) {
                            val uniqueIds = config.ids.filter { id: Int -> !existedItem.ids.contains(id) }
                            existedItem.ids.addAll(uniqueIds)
                        } else {
                            extendedItemsList.add(KeywordConfig(synonym, ArrayList(config.ids), null))
                        }
                    }
                }
            }
        }
    }
}
