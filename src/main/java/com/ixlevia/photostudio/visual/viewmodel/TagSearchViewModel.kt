/*
 * Backs tag search: getTags gives a LiveData built once from the PackRepository stream, which
 * keeps only tags holding packs of the chosen content type and sorts them by name. The filter text
 * and tag selections are published as LiveData, and selections are wrapped in ConsumableEvent.
 * onFilterResults stores queries that found nothing in saved state, and onCleared logs them with a
 * suffix for the content type.
 */
package com.ixlevia.photostudio.visual.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import app.context.StudioLib
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.lazyNone
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.extensions.NonNullLiveDataDelegate
import com.ixlevia.photostudio.utils.extensions.SavedStateDefaultValueDelegate
import com.ixlevia.photostudio.utils.extensions.containsIgnoreCase
import com.ixlevia.photostudio.utils.packs.PackType
import java.io.Serializable
import java.util.HashSet

class TagSearchViewModel(savedState: SavedStateHandle) : ViewModel() {

    /**
     * The selection event carries the content type in effect when the tag was opened.
     */
    sealed class TagSearchEvent {
        data class TagSelectedEvent(val tag: Tag, val contentType: PackType?) : TagSearchEvent()
    }

    /**
     * Read each time the repository emits, so setContentType changes only later emissions and does
     * not filter the current list again.
     */
    private var contentType: PackType? = null

    /**
     * These record the latest filter pass reported through onFilterResults and onFilterFinished.
     */
    private var filtering = false
    private var constraintText: String? = null

    private var resultsCount = 0

    /**
     * createTagsObservable runs only when getTags reads tagsLazy.value.
     */
    private val tagsLazy = lazyNone { createTagsObservable() }

    /**
     * Declared as read-only LiveData, so writes go through the filter property.
     */
    val filterLiveData: LiveData<String> = MutableLiveData<String>()
    private val filterDelegate = NonNullLiveDataDelegate(filterLiveData, true)
    var filter: String by filterDelegate

    val eventLiveData: LiveData<ConsumableEvent<TagSearchEvent>> = MutableLiveData<ConsumableEvent<TagSearchEvent>>()
    private val eventDelegate = NonNullLiveDataDelegate(eventLiveData, true)
    var event: ConsumableEvent<TagSearchEvent> by eventDelegate

    /**
     * Kept in saved state with an empty HashSet as default; a query that comes back empty again is
     * stored only once.
     */
    private val queriesWithEmptyResultsDelegate =
        SavedStateDefaultValueDelegate(savedState, TagSearchDefaultSupplier(HashSet<String>()), null)
    private var queriesWithEmptyResults: HashSet<String> by queriesWithEmptyResultsDelegate

    /**
     * Filtering happens before sorting, and the !! assumes the repository never emits null.
     */
    private fun createTagsObservable(): LiveData<List<Tag>> {
        val allTags = PackRepository.getInstance().liveData

        val hasMeaningTags = allTags.map { filterTagsByContentType(it!!) }
        return hasMeaningTags.map { sortTags(it) }
    }

    /**
     * Works on copies, so neither the emitted list nor any tag.packs changes. With packs [a, b]
     * and required ids {b}, the copy shrinks to [b] and the tag stays; a tag with only [a] is
     * dropped. A null contentType returns every tag.
     */
    private fun filterTagsByContentType(tags: List<Tag>): List<Tag> {
        val filteredTags = tags.toMutableList()
        contentType?.let {
            val requiredPacks = StudioLib.getPacksStore().getPackIdsOfType(it.id)

            val iterator = filteredTags.iterator()
            while (iterator.hasNext()) {
                val tag = iterator.next()
                val tagPacks = tag.packs.toMutableList()

                val packsIterator = tagPacks.iterator()
                while (packsIterator.hasNext()) {
                    if (!requiredPacks.contains(packsIterator.next())) {
                        packsIterator.remove()
                    }
                }

                if (tagPacks.isEmpty()) {
                    iterator.remove()
                }
            }
        }
        return filteredTags
    }

    private fun sortTags(tags: List<Tag>): List<Tag> {
        val sortedTags = tags.toMutableList()
        // Orders tags by the first value each Tag destructures into, as compared in
        // compareTagsByName.
        sortedTags.sortWith(compareWithFunction(::compareTagsByName))
        return sortedTags
    }

    override fun onCleared() {
        super.onCleared()
        // For queries {"cat"} and a type name X the logged value is "[cat]-X"; with no content
        // type, or with id 14, the suffix is left off.
        if (queriesWithEmptyResults.isNotEmpty()) {
            val suffixToAppend = if (contentType != null && contentType?.id != 14) {
                "-" + PackType.getTypeName(contentType!!.id)
            } else {
                ""
            }
            StudioLib.logEventMap("AllTagsSearchQueriesWithEmptyResults", mapOf("queries" to "${queriesWithEmptyResults}$suffixToAppend"))
        }
    }

    fun matchesTag(tag: Tag, query: CharSequence?): Boolean {
        // A null query matches every tag; other queries are trimmed before matching.
        val trimmedQuery = query?.trim() ?: return true

        if (tag.id.containsIgnoreCase(trimmedQuery) || tag.displayName.containsIgnoreCase(trimmedQuery)) return true

        // Alternative names are checked last, and a tag without them fails here.
        return tag.alterNames?.any { it.containsIgnoreCase(trimmedQuery) } ?: false
    }

    fun setFilterOrEmpty(filter: String?) {
        // Null is stored as an empty string, because filter holds a non-null String.
        this.filter = filter ?: ""
    }

    fun getTags(): LiveData<List<Tag>> = tagsLazy.value

    fun setContentType(contentType: PackType?) {
        this.contentType = contentType
    }

    /**
     * The event is posted before the tag id is logged.
     */
    fun openTag(tag: Tag) {
        postEvent(TagSearchEvent.TagSelectedEvent(tag, contentType))

        StudioLib.logEventMap("Open tag", hashMapOf("name" to tag.id))
    }

    private fun postEvent(searchEvent: TagSearchEvent) {
        event = ConsumableEvent(searchEvent)
    }

    fun onFilterResults(constraint: CharSequence?, resultsSize: Int) {
        filtering = true
        constraintText = constraint?.toString()
        resultsCount = resultsSize

        // Only non-null queries with zero results are kept for the log written in onCleared.
        if (resultsSize == 0 && constraint != null) {
            queriesWithEmptyResults.add(constraint.toString())
        }
    }

    fun onFilterFinished() {
        filtering = false
    }

    /**
     * Turns a two-tag function into a Comparator for sortWith.
     */
    private fun compareWithFunction(function: (Tag, Tag) -> Int): Comparator<Tag> = Comparator<Tag> { a, b -> function.invoke(a, b) }

    private fun compareTagsByName(tagA: Tag, tagB: Tag): Int {
        val (nameA) = tagA
        val (nameB) = tagB
        return nameA.compareTo(nameB)
    }

    /**
     * Returns the same value object on every call.
     */
    private class TagSearchDefaultSupplier<T : Serializable?>(val value: T) : () -> T {
        override fun invoke(): T = value
    }
}
