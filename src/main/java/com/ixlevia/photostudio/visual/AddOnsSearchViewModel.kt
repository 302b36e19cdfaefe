/*
 * Backs an add-ons search screen. The trimmed query goes into a state flow that drives a search on
 * the default dispatcher, and the results are exposed as LiveData alongside a flag that shows when
 * a search is running. The current query, a separately saved query and the list of queries that
 * found nothing are kept in SavedStateHandle, so they survive process recreation. When a remote
 * config flag is on, queries that found nothing are collected as the user clears the search box
 * and are reported as one analytics event when the ViewModel is cleared.
 */
package com.ixlevia.photostudio.visual

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import app.context.StudioLib
import com.ixlevia.photostudio.data.repository.PackageSearch
import com.ixlevia.photostudio.utils.extensions.SavedStateDefaultValueDelegate
import com.ixlevia.photostudio.utils.packs.PackType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import java.util.Locale

class AddOnsSearchViewModel(private val savedState: SavedStateHandle) : ViewModel() {
    private val searchingState = MutableLiveData(false)
    private val queryFlow = MutableStateFlow(savedState.get<String>("AddOnsSearchViewModel_Query") ?: "")
    private var savedQuery = savedState.get<String>("AddOnsSearchViewModel_Query_Saved") ?: ""
    /**
     * Read once at construction, and only a config value of exactly 1 turns on collecting and
     * reporting empty-result queries.
     */
    private val emptyResultsLogEnabled = StudioLib.getPacksConfig().getConfig(false).getInt("log_addons_search_queries_with_empty_results") == 1
    /**
     * Set by search whenever a non-empty query finds nothing and not reset by later searches that
     * do find results, so clearing the box records the most recent query that found nothing.
     */
    private var lastQuery = ""
    private var emptyResultQueries: MutableList<String> =
        savedState.get<MutableList<String>>("AddOnsSearchViewModel_Queries_With_Empty_Results") ?: ArrayList()

    private val searchRepository = PackageSearch()

    // Pack id kept in the saved state, -1 until one is stored
    private val packIdDelegate =
        SavedStateDefaultValueDelegate(savedState, { -1 }, null)
    var packIdForBrowseOrCamera: Int by packIdDelegate
        private set
    var packId: Int = 14

    val query: String
        get() = queryFlow.value

    fun getSearchingState(): LiveData<Boolean> {
        return searchingState
    }

    private fun recordEmptyResultQuery(query: String) {
        if (query.isEmpty()) {
            return
        }
        emptyResultQueries.add(query)
        savedState["AddOnsSearchViewModel_Queries_With_Empty_Results"] = emptyResultQueries
    }

    fun clearSearch() {
        setQuery("")
    }

    private fun search(query: String): PackageSearch.SearchResult {
        savedState["AddOnsSearchViewModel_Query"] = query
        if (query.isEmpty()) {
            searchingState.postValue(false)
            return PackageSearch.SearchResult(listOf(), listOf())
        }
        val result = searchRepository.searchPackages(query, packId)
        if (result.isEmpty()) lastQuery = query
        searchingState.postValue(false)
        return result
    }

    fun saveCurrentQuery() {
        saveQuery(queryFlow.value)
    }

    private fun saveQuery(query: String) {
        savedQuery = query
        savedState["AddOnsSearchViewModel_Query_Saved"] = query
    }

    override fun onCleared() {
        super.onCleared()
        if (emptyResultsLogEnabled) {
            if (emptyResultQueries.isNotEmpty()) {
                // The default packId 14 adds no suffix, while any other id appends the type name
                // after the list text. For example, queries cat and dog give "[cat, dog]" followed
                // by "-" and that name.
                val packType = if (packId == 14) "" else "-" + PackType.getTypeName(packId)
                val locale = Locale.getDefault().language.ifEmpty { "en" }
                StudioLib.logEventMap(
                    "AddOnsSearchQueriesWithEmptyResults",
                    mapOf(
                        "locale" to locale,
                        "queries" to "$emptyResultQueries$packType"
                    )
                )
            }
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    val searchResults = queryFlow
        .onEach { query -> searchingState.postValue(query.isNotEmpty()) }
        .mapLatest { query -> search(query) }
        .flowOn(Dispatchers.Default)
        .asLiveData()

    fun setQuery(query: String) {
        // When the query is cleared, remember the last query that found nothing
        val searchQuery = query.trim()
        if (emptyResultsLogEnabled) {
            if (searchQuery.isEmpty()) {
                recordEmptyResultQuery(lastQuery)
                lastQuery = ""
            }
        }
        queryFlow.value = searchQuery
    }
}
