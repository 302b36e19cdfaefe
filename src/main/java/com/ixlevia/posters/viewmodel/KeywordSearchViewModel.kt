/*
 * Supplies keyword suggestions for a search screen and keeps up to 20 recent searches in
 * SharedPreferences. loadKeywordsForSku narrows the keyword list to one category and marks
 * keywords outside that category with otherCategorySuffix. search then publishes keyword and
 * pack-count pairs to results: either prefix matches, or the recent history followed by every main
 * keyword. savedKeywords and displayedKeywords are parallel lists, oldest first, and saveKeyword
 * updates both of them together with the stored keys so their indexes stay aligned.
 */
package com.ixlevia.posters.viewmodel

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.context.StudioLib
import com.ixlevia.posters.R
import posters.config.KeywordConfig
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.Statistics
import logging.Logger

class KeywordSearchViewModel : ViewModel() {
    private val mutableResults = MutableLiveData<List<Pair<String, Int>>>()
    /**
     * Null until loadKeywordsForSku finds a category. While it is null or empty,
     * getPackIdsForKeyword does not filter ids by category.
     */
    private var currentPackIds: List<Int>? = null
    private var currentSku: String? = null
    /**
     * loadKeywordsForSku replaces this with a copy in which keywords outside the category carry
     * the suffix and are sorted last.
     */
    private var keywordConfigs: List<KeywordConfig> = App.requireDataHandler().extendedItems.toList()
    /**
     * Lowercase history with the oldest at index 0, mirroring the stored keys. displayedKeywords
     * holds the same entries at the same indexes, some with the suffix appended.
     */
    private val savedKeywords = arrayListOf<String>()
    private val displayedKeywords = arrayListOf<String>()
    private val preferences: SharedPreferences = StudioLib.getAppContext().getSharedPreferences("LAST_KEYWORDS_PATH", Context.MODE_PRIVATE)
    private val packManager = StudioLib.getPacksStore()
    /**
     * Holds queries already sent to Statistics, so each unmatched query is logged at most once per
     * instance.
     */
    private val loggedKeywords = arrayListOf<String>()

    private val otherCategoryKeywords = arrayListOf<String>()
    /**
     * Appended after a space to keywords from other categories. Matching and saving cut everything
     * from its first occurrence onward.
     */
    val otherCategorySuffix: String = ": " + StudioLib.getAppContext().getString(R.string.other_categories)

    init {
        var i = 0
        // Reads keys from index 0 upward and stops at the first missing key or after 20 keys, so
        // the history loads in its saved order.
        while (i < 20 && preferences.contains("KEYWORD_WITH_INDEX_$i")) {
            val keyword = preferences.getString("KEYWORD_WITH_INDEX_$i", "")!!
            savedKeywords.add(keyword)
            i++
        }
        displayedKeywords.addAll(savedKeywords)
    }

    val results: LiveData<List<Pair<String, Int>>> = mutableResults

    private fun Pair<String, Int>.isNotInSequence(sequence: Sequence<Pair<String, Int>>): Boolean =
        sequence.none { it.first == first }

    private fun Pair<String, Int>.isNotInList(list: List<Pair<String, Int>>): Boolean =
        list.none { it.first == first}

    private fun KeywordConfig.withPackIdsForSearch(): KeywordConfig {
        // A config with no ids of its own gets its ids through getPackIdsForKeyword, or an empty
        // list when no config matches, so the pair count is never null.
        if (ids.isEmpty())
            return KeywordConfig(keyword, getPackIdsForKeyword(keyword)?.toMutableList() ?: arrayListOf(), null)
        return this
    }

    private fun KeywordConfig.toKeywordPair() = keyword to ids.size

    /**
     * Only the part before the suffix is compared, so a marked keyword matches the same queries as
     * its plain form, ignoring case.
     */
    private fun Pair<String, Int>.matchesKeyword(query: String) =
        ((if (first.endsWith(otherCategorySuffix)) first.substring(0, first.indexOf(otherCategorySuffix))
        else first).startsWith(query, ignoreCase = true))

    private fun Pair<String, Int>.toLowerKey() = first.lowercase()

    // searching in all keyword pairs (displayed or not) for viewModel.results
    private fun allKeywordPairs() = App.requireDataHandler().mainItems.asSequence()
        .map { it.withPackIdsForAll() }
        .map { it.toKeywordPairs() }
        .sortedBy { it.toLowerKey() }

    private fun KeywordConfig.withPackIdsForAll(): KeywordConfig {
        if (ids.isEmpty())
            return KeywordConfig(keyword, getPackIdsForKeyword(keyword)?.toMutableList() ?: arrayListOf(), null)
        return this
    }

    private fun KeywordConfig.toKeywordPairs(): Pair<String, Int> {
        return keyword to ids.size
    }

    fun saveKeyword(keyword: String) {
        var string = keyword
        if (string.endsWith(otherCategorySuffix))
            // A suffixed keyword is stored without its suffix; the suffix is added back to the
            // displayed copy below.
            string = string.substring(0, string.indexOf(otherCategorySuffix)).trim()
        else
            string = string.trim()
        val editor = preferences.edit()
        if (string.lowercase() in savedKeywords) { // move to top by saving to the bottom again
            if (savedKeywords.indexOf(string.lowercase()) == savedKeywords.size - 1) { // already the last

            } else {
                // Reads come from preferences, which keep the old values until apply, while writes
                // go to the editor. Example: with history [a, b, c], saving a gives index 0,
                // writes 0←b, 1←c and 2←empty (a missing key), then the following put overwrites
                // index 2 with a, leaving [b, c, a].
                for (i in savedKeywords.indexOf(string.lowercase()) + 1..savedKeywords.size) { // shift back keywords
                    editor.putString("KEYWORD_WITH_INDEX_${i - 1}", preferences.getString("KEYWORD_WITH_INDEX_$i", ""))
                }
                editor.putString("KEYWORD_WITH_INDEX_${savedKeywords.size - 1}", string.lowercase())

                val indexToDelete = savedKeywords.indexOf(string.lowercase())
                savedKeywords.removeAt(indexToDelete)
                // Removing the same index from displayedKeywords works only because both lists are
                // kept aligned.
                displayedKeywords.removeAt(indexToDelete)

                savedKeywords.add(string.lowercase())
                val itemToInsert = string.lowercase()
                val lowerCaseKeywords = otherCategoryKeywords.map { it.lowercase() }

                // The entry is shown with the suffix when it was saved from a marked entry or
                // belongs to another category in the current sku.
                displayedKeywords.add(if (keyword.endsWith(otherCategorySuffix) || itemToInsert in lowerCaseKeywords) itemToInsert + " " + otherCategorySuffix else itemToInsert)
            }
        } else {
            // At 20 entries the oldest, at index 0, is dropped by shifting keys 1 to 19 down one
            // place and writing the new keyword at 19.
            if (savedKeywords.size == 20) { // if at full capacity
                for (i in 1 until 20) {
                    editor.putString("KEYWORD_WITH_INDEX_${i-1}", preferences.getString("KEYWORD_WITH_INDEX_$i", ""))
                }
                val itemToInsert = string.lowercase()
                editor.putString("KEYWORD_WITH_INDEX_19", itemToInsert)

                savedKeywords.removeAt(0)
                savedKeywords.add(itemToInsert)
                displayedKeywords.removeAt(0)
                val lowerCaseKeywords = otherCategoryKeywords.map { it.lowercase() }

                displayedKeywords.add(if (keyword.endsWith(otherCategorySuffix) || itemToInsert in lowerCaseKeywords) itemToInsert + " " + otherCategorySuffix else itemToInsert)
            } else {
                val itemToInsert = string.lowercase()
                // Appends at the next free index, which keeps the keys contiguous for the loading
                // loop in init.
                editor.putString("KEYWORD_WITH_INDEX_${savedKeywords.size}", itemToInsert)
                savedKeywords.add(string.lowercase())

                val lowerCaseKeywords = otherCategoryKeywords.map { it.lowercase() }
                displayedKeywords.add(if (keyword.endsWith(otherCategorySuffix) || itemToInsert in lowerCaseKeywords) itemToInsert + " " + otherCategorySuffix else itemToInsert)
            }
        }

        // apply writes asynchronously, but the in-memory lists are already updated, so later calls
        // see the change at once. When the keyword is already last, the editor has nothing to
        // write.
        editor.apply()
    }

    fun search(query: String) {
        val trimmed = query.trim()
        val list: List<Pair<String, Int>> = if (trimmed.isNotEmpty()) {
            // Kotlin's sortedBy is stable, so the last of the three sorts is the primary key:
            // position of the query, then unmarked keywords before marked ones, then alphabetical
            // order ignoring case. Because filtered is lazy, the filter that follows re-evaluates
            // it for each main keyword.
            val filtered = keywordConfigs.asSequence()
                .map { it.withPackIdsForSearch() }
                .map { it.toKeywordPair() }
                .filter { it.matchesKeyword(trimmed)}
                .sortedBy { it.toLowerKey() }.sortedBy { it.first.endsWith(otherCategorySuffix) }
                .sortedBy { it.first.indexOf(trimmed, ignoreCase = true) != 0 } // sort by whether the query is found at the start

            (filtered + allKeywordPairs().filter { it.isNotInSequence(filtered) }).toList()
        } else { // join saved keywords and main
            // An empty query shows the history newest first, with counts from getPackIdsForKeyword
            // (0 when no config matches), followed by every main keyword not already listed by
            // name.
            val savedKeywordsPairs = displayedKeywords.map { it to (getPackIdsForKeyword(it)?.size ?: 0) }.reversed()
            (savedKeywordsPairs + allKeywordPairs().filter { it.isNotInList(savedKeywordsPairs) }).toList()
        }

        // Set with value rather than posted, so search must run on the main thread.
        mutableResults.value = list
    }

    fun loadKeywordsForSku(sku: String) {
        if (sku.isNotEmpty()) {
            // mark keywords not used in the sku category as other categories
            val category = App.requireSettings().getCategory(sku)
            // An empty sku or an unknown category leaves the previous category state in place.
            if (category != null) {
                currentSku = sku
                currentPackIds = category.ids
                otherCategoryKeywords.clear()
                keywordConfigs = App.requireDataHandler().extendedItems.toList().map { keywordConfig ->
                    var modifiedKeyword = keywordConfig
                    var included = false
                    // A keyword counts as in the category if any of its ids is among the
                    // category's ids, so a keyword with no ids is always marked.
                    keywordConfig.ids.forEach {
                        if (it in currentPackIds!!)
                            included = true
                    }
                    if (!included) {
                        otherCategoryKeywords.add(modifiedKeyword.keyword)
                        modifiedKeyword = KeywordConfig(modifiedKeyword.keyword + " " + otherCategorySuffix, modifiedKeyword.ids, modifiedKeyword.synonyms) // mark other categories
                    }
                    return@map modifiedKeyword
                }


                // The stable sort keeps the original order within each group and puts marked
                // keywords last.
                keywordConfigs = keywordConfigs.sortedBy { it.keyword.endsWith(otherCategorySuffix)}

                // Rebuilt from savedKeywords so that history entries gain or lose the suffix for
                // the new category.
                displayedKeywords.clear()
                for (keyword in savedKeywords) {
                    if (otherCategoryKeywords.map { it.lowercase() }.contains(keyword.lowercase()))
                        displayedKeywords.add("$keyword $otherCategorySuffix")
                    else
                        displayedKeywords.add(keyword)
                }
            }
        }
    }

    // trims the keyword and appends the other category suffix when the keyword belongs to another category
    fun normalizeKeyword(keyword: String): String {
        // Collapses whatever spacing comes before the suffix to a single space.
        if (keyword.endsWith(otherCategorySuffix))
            return keyword.substring(0, keyword.indexOf(otherCategorySuffix)).trim() + " " + otherCategorySuffix

        // Unmarked input still gets the suffix when, ignoring case, it equals the stripped name of
        // a marked config.
        if (keywordConfigs.any {it.keyword.endsWith(otherCategorySuffix) }) {

            keywordConfigs.filter { it.keyword.endsWith(otherCategorySuffix) }.forEach {
                if (it.keyword.substring(0, it.keyword.indexOf(otherCategorySuffix)).trim().equals(keyword.trim(), ignoreCase = true)) // case when other category keyword was clicked from displayed list
                    return (keyword.trim() + " " + otherCategorySuffix).trim()
            }
        }
        return keyword.trim()
    }

    fun clearResults() {
        mutableResults.value = emptyList()
    }

    fun getPackIdsForKeyword(keyword: String): List<Int>? {
        val hasOtherCategorySuffix = keyword.endsWith(otherCategorySuffix)
        val trimmed = keyword.trim()

        // Only the first config equal to the trimmed keyword, ignoring case, is used, and the
        // result is null when none matches. Ids whose pack is missing are dropped and logged. The
        // rest are kept if the keyword is marked, if no category is loaded, or if the id is in the
        // category. Example: with category ids [1, 2], unmarked config ids [2, 5] yield [2].
        val ids = keywordConfigs
            .firstOrNull { it.keyword.equals(trimmed, ignoreCase = true) }
            ?.ids
            ?.filter { id ->
                val pack = packManager.getPack(id)
                if (pack == null) {
                    Logger.warn("Missing package $id in keyword $keyword")
                }

                pack != null &&
                    (hasOtherCategorySuffix || currentPackIds.isNullOrEmpty() || id in currentPackIds!!)
            }

        return ids
    }

    fun recordSearch(query: String) {
        val trimmed = query.trim()
        if (trimmed.isNotEmpty()) {
            // A query counts as found if any config keyword, marked or not, starts with it
            // ignoring case. Only queries that are not found are logged, together with the current
            // sku or null.
            val found = keywordConfigs.any { it.keyword.startsWith(trimmed, ignoreCase = true) }
            if (!found && trimmed !in loggedKeywords) {
                loggedKeywords.add(trimmed)
                Statistics.logStyleSearch(trimmed, currentSku)
            }
        }
    }
}
