/*
 * Indexes style ids by language from SkuConfig categories so that containsStyle can tell whether
 * an id is listed for a language.
 */
package com.ixlevia.posters.utils.store

import model.SkuConfig

class LocalizedStylesStore() {

    private val idsByLanguage = mutableMapOf<String, MutableSet<Int>>()

    fun initWith(groupCategoryList: Collection<SkuConfig>) {
        // Each call rebuilds the index from scratch, dropping languages absent from the new list.
        idsByLanguage.clear()
        groupCategoryList.asSequence()
            .filter { !it.languages.isNullOrEmpty() }
            .forEach { category ->
                category.languages!!.forEach { language ->
                    idsByLanguage.getOrPut(language) { mutableSetOf() }
                        .addAll(category.ids)
                }
            }
    }

    fun containsStyle(id: Int, lang: String): Boolean {
        if (lang.isEmpty()) return false
        // An unknown language yields false.
        return idsByLanguage[lang]?.contains(id) ?: false
    }
}
