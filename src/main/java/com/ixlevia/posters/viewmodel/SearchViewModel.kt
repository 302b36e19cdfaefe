/*
 * Drives a keyword search screen: it holds the keyword configurations, keeps up to 20 recent
 * keywords in shared preferences, and publishes suggestion lists through the keywords LiveData.
 * setSelectedSku narrows the category ids and tags keywords whose packages fall outside them with
 * a localized "other categories" suffix. normalizeKeyword, findPackageIds, searchTextChanged and
 * saveRecentKeyword all recognise that suffix and strip or re-append it. Blank search text shows
 * the recent keywords; other text filters the configurations by prefix. trackSearch reports each
 * unmatched search term to Statistics at most once.
 */
package com.ixlevia.posters.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.context.StudioLib as AppContextHolder
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.Statistics
import config.KeywordConfig
import logging.Logger

class SearchViewModel : ViewModel() {
    private val _keywords = MutableLiveData<List<String>>()
    val keywords: LiveData<List<String>> = _keywords

    /**
     * Replaced by setSelectedSku with a sorted copy in which out-of-selection names carry the
     * suffix.
     */
    private var keywordConfigs = App.getKeywordsProvider().getKeywords()
    /**
     * Lowercased base keywords, oldest first, at the same positions as the preference keys
     * KEYWORD_WITH_INDEX_0 upward.
     */
    private val recentKeywords: MutableList<String> = mutableListOf()
    /**
     * Same size and order as recentKeywords, and possibly suffixed; saveRecentKeyword removes
     * entries by one shared position, so the two lists must stay aligned.
     */
    private val displayKeywords: MutableList<String> = mutableListOf()
    private val prefs: SharedPreferences
    /**
     * Terms already reported, so trackSearch sends each one only once for the life of this view
     * model.
     */
    private val trackedKeywords: MutableList<String> = mutableListOf()
    private var selectedSku: String? = null
    private val packagesById = AppContextHolder.getPackageStore()

    private var selectedCategoryIds: List<Int>? = null

    /**
     * A tagged name is built as name + " " + suffix, so "Shoes" becomes "Shoes : <other categories
     * text>".
     */
    private val otherCategorySuffix = ": " + AppContextHolder.getContext().getString(R.string.other_categories)
    private val otherCategoryKeywords = mutableListOf<String>()

    companion object {
        private const val KEYWORD_COUNT = 20
        private const val KEYWORD_WITH_INDEX = "KEYWORD_WITH_INDEX_"
        private const val LAST_KEYWORDS_PATH = "LAST_KEYWORDS_PATH"
    }

    init {
        val context = AppContextHolder.getContext()
        prefs = context.getSharedPreferences(LAST_KEYWORDS_PATH, Context.MODE_PRIVATE)
        // Reading stops at the first missing index, so stored keys must be contiguous from 0;
        // saveRecentKeyword keeps them that way.
        for (i in 0 until KEYWORD_COUNT) {
            if (prefs.contains(KEYWORD_WITH_INDEX + i)) {
                val keyword = prefs.getString(KEYWORD_WITH_INDEX + i, "")!!
                recentKeywords.add(keyword)
            } else {
                break
            }
        }
        displayKeywords.addAll(recentKeywords)
    }

    fun normalizeKeyword(keyword: String): String {
        val hasOtherCategorySuffix = keyword.contains(otherCategorySuffix)
        val result = keyword.trim()

        if (!hasOtherCategorySuffix) {
            // Untagged input gets the suffix back when a tagged configuration has the same base
            // name, ignoring case; for example, "shoes" matches "Shoes : …" and returns "shoes :
            // …".
            val existingOtherKeywords = keywordConfigs.filter {
                it.name.contains(otherCategorySuffix)
            }
            if (existingOtherKeywords.isNotEmpty()) {
                for (otherKeyword in existingOtherKeywords) {
                    val str = otherKeyword.name.substring(
                        0, otherKeyword.name.indexOf(
                            otherCategorySuffix
                        )
                    )
                    if (str.trim().equals(result, ignoreCase = true)) {
                        return "${keyword.trim()} $otherCategorySuffix".trim()
                    }
                }
            }

            return result
        } else {
            // Tagged input is cut at the suffix, trimmed, and rejoined with exactly one space,
            // which matches the form setSelectedSku builds.
            val otherCategoryIndex = keyword.indexOf(otherCategorySuffix)
            return keyword.substring(0, otherCategoryIndex).trim() + " $otherCategorySuffix"
        }
    }

    fun clearKeywords() {
        _keywords.value = emptyList()
    }

    fun getOtherCategorySuffix() = otherCategorySuffix

    fun findPackageIds(keyword: String): List<Int>? {
        val hasOtherCategorySuffix = keyword.contains(otherCategorySuffix)
        val result = keyword.trim()

        // The whole trimmed text must equal a configuration name, so a tagged keyword matches only
        // a tagged name; null means no such configuration.
        val keywordConfig = keywordConfigs.find { it.name.equals(result, ignoreCase = true) }
        val packages = keywordConfig?.packages ?: return null

        return packages.mapNotNull { pkg ->
            val pack = packagesById.getPackage(pkg)
            if (pack == null) {
                // Ids missing from the package store are logged and then dropped by mapNotNull.
                Logger.i("Missing package $pkg in keyword $keyword")
            }

            pack?.let {
                // Tagged keywords keep every existing package, because their packages lie outside
                // the selection by definition.
                if (hasOtherCategorySuffix) {
                    return@let pkg
                }

                val ids = selectedCategoryIds
                // With no selection, or an empty one, every existing package passes.
                if (ids.isNullOrEmpty() || ids.contains(pkg)) {
                    return@let pkg
                }

                null
            }
        }
    }

    fun trackSearch(text: String) {
        val trimmed = text.trim()
        // A term counts as not found only when no configuration name starts with it; tagged names
        // still start with their base name.
        if (trimmed.isNotEmpty()
            && keywordConfigs.none { it.name.startsWith(trimmed, ignoreCase = true) }
        ) {
            if (trackedKeywords.contains(trimmed)) {
                return
            }
            trackedKeywords.add(trimmed)
            Statistics.trackKeywordNotFound(
                trimmed,
                selectedSku
            )
        }
    }

    fun saveRecentKeyword(keyword: String) {
        // Only the base name is stored, lowercased, and the suffix is recomputed for display.
        val processedKeyword = if (keyword.contains(otherCategorySuffix)) {
            val index = keyword.indexOf(otherCategorySuffix)
            keyword.substring(0, index).trim()
        } else {
            keyword.trim()
        }

        val editor = prefs.edit()
        val lowerCaseKeyword = processedKeyword.lowercase()

        if (recentKeywords.contains(lowerCaseKeyword)) {
            if (recentKeywords.indexOf(lowerCaseKeyword) != (recentKeywords.size - 1)) {
                var index = recentKeywords.indexOf(lowerCaseKeyword) + 1
                while (true) {
                    if (index > recentKeywords.size) {
                        break
                    }

                    editor.putString(KEYWORD_WITH_INDEX + (index - 1), prefs.getString(KEYWORD_WITH_INDEX + index, ""))
                    index++
                }
                editor.putString(KEYWORD_WITH_INDEX + (recentKeywords.size - 1), lowerCaseKeyword)

                val position = recentKeywords.indexOf(lowerCaseKeyword)
                recentKeywords.removeAt(position)
                displayKeywords.removeAt(position)
                recentKeywords.add(lowerCaseKeyword)
                // The display entry is suffixed if the input carried the suffix or the base name
                // is among the current other-category keywords.
                displayKeywords.add(
                    if (!keyword.contains(otherCategorySuffix) && !otherCategoryKeywords.map {
                            it.lowercase() }.contains(processedKeyword.lowercase())) {
                        processedKeyword.lowercase()
                    } else "${processedKeyword.lowercase()} $otherCategorySuffix"
                )
            }
        } else if (recentKeywords.size == KEYWORD_COUNT) {
            for (index in 1 until KEYWORD_COUNT) {
                editor.putString(KEYWORD_WITH_INDEX + (index - 1), prefs.getString(KEYWORD_WITH_INDEX + index, ""))
            }
            editor.putString(KEYWORD_WITH_INDEX + (KEYWORD_COUNT - 1), lowerCaseKeyword)
            recentKeywords.removeAt(0)
            recentKeywords.add(lowerCaseKeyword)
            displayKeywords.removeAt(0)
            displayKeywords.add(
                if (!keyword.contains(otherCategorySuffix) && !otherCategoryKeywords.map {
                        it.lowercase() }.contains(processedKeyword.lowercase())) {
                    processedKeyword.lowercase()
                } else "${processedKeyword.lowercase()} $otherCategorySuffix"
            )
        } else {
            // Below capacity, the new keyword takes the next free index, which keeps the keys
            // contiguous.
            editor.putString(KEYWORD_WITH_INDEX + recentKeywords.size, lowerCaseKeyword)
            recentKeywords.add(lowerCaseKeyword)
            displayKeywords.add(
                if (!keyword.contains(otherCategorySuffix) && !otherCategoryKeywords.map {
                        it.lowercase() }.contains(processedKeyword.lowercase())) {
                    processedKeyword.lowercase()
                } else "${processedKeyword.lowercase()} $otherCategorySuffix"
            )
        }

        // apply writes to disk asynchronously; the in-memory lists are already up to date.
        editor.apply()
    }

    fun searchTextChanged(text: String) {
        val trimmed = text.trim()
        val results = if (trimmed.isNotEmpty()) {
            // Successive stable sorts: prefix matches first, then keywords without the
            // other-categories suffix, then alphabetical order
            keywordConfigs
                .map(KeywordConfig::name)
                .filter {
                    // Matching uses the name without its suffix, so typing "sh" finds both "Shoes"
                    // and "Shoes : …".
                    val i = if (it.contains(otherCategorySuffix)) {
                        it.substring(0, it.indexOf(otherCategorySuffix))
                    } else {
                        it
                    }
                    i.startsWith(trimmed, ignoreCase = true)
                }
                .sortedBy { it.lowercase() }
                .sortedBy { it.contains(otherCategorySuffix) }
                .sortedBy { it.indexOf(trimmed, ignoreCase = true) != 0 }
        } else {
            // A copy is published so that later changes to displayKeywords do not alter the value
            // observers already hold.
            displayKeywords.toList()
        }
        _keywords.value = results
    }

    fun setSelectedSku(sku: String) {
        // An empty or unknown SKU is ignored and the previous selection stays in effect.
        if (sku.isEmpty() || App.getSkuConfigProvider().getConfig(sku) == null) {
            return
        }
        selectedSku = sku
        val packagesFilter = App.getSkuConfigProvider().getConfig(sku)!!
        selectedCategoryIds = packagesFilter.packageIds

        otherCategoryKeywords.clear()
        // The configurations are rebuilt from the provider on every call, so repeated selections
        // never stack suffixes.
        val modifiedConfigs = App.getKeywordsProvider().getKeywords().map { keywordConfig ->
            if (!keywordConfig.packages.any { it in selectedCategoryIds!! }) {
                otherCategoryKeywords.add(keywordConfig.name)

                KeywordConfig(
                    name = (keywordConfig.name + " " + otherCategorySuffix),
                    packages = keywordConfig.packages
                )
            } else {
                keywordConfig
            }
        }

        // The stable sort moves tagged names after untagged ones and keeps provider order within
        // each group.
        keywordConfigs = modifiedConfigs.sortedBy { it.name.contains(otherCategorySuffix) }

        // The display list is rebuilt position by position from recentKeywords, so its suffixes
        // follow the new selection.
        displayKeywords.clear()
        for (keyword in recentKeywords) {
            if (otherCategoryKeywords.map { it.lowercase() }.contains(keyword.lowercase())) {
                displayKeywords.add("$keyword $otherCategorySuffix")
            } else {
                displayKeywords.add(keyword)
            }
        }
    }
}
