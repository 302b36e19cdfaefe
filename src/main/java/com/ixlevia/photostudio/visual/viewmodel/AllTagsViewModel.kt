/*
 * Supplies the list of all tags: each registry update is filtered to the current content type and
 * sorted before observers get it through getTagsStream. Filter text and one-shot tag events are
 * held in LiveData and read through getFilter2 and getEvent2. Queries reported with mode 0 are
 * collected in a set kept in the SavedStateHandle and logged as a single event when the model is
 * cleared.
 */
package com.ixlevia.photostudio.visual.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.ixlevia.photostudio.createLazy
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.TagRegistry
import com.ixlevia.photostudio.utils.extensions.LiveDataDelegate
import com.ixlevia.photostudio.utils.extensions.SavedStateDelegate
import com.ixlevia.photostudio.utils.extensions.containsIgnoreCase
import content.ContentType
import app.context.StudioLib

class AllTagsViewModel(savedState: SavedStateHandle) : ViewModel() {

    private var contentType: ContentType? = null
    private var searchActive: Boolean = false
    private var searchQuery: String? = null
    private var searchMode = 0

    sealed class TagEvent {
        data class TagSelectedEvent(val tag: Tag, val contentType: ContentType?): TagEvent()
    }

    /**
     * The mapping steps read contentType whenever a list arrives, so setContentType affects only
     * the lists emitted after the call.
     */
    private val tagsStream = createLazy {
        return@createLazy TagRegistry.getInstance().observable
            .map { filterByContentType(it) }
            .map { sortTagsByAlphabet(it) }
    }

    private val filterSource = MutableLiveData<String>()
    private val filterDelegate = LiveDataDelegate(filterSource, true)
    var filter: String by filterDelegate

    fun setFilterOrEmpty(filter: String?) {
        this.filter = filter ?: ""
    }

    private fun filterByContentType(tags: List<Tag>): List<Tag> {
        val tagsList = mutableListOf<Tag>()
        tagsList.addAll(tags)
        // With a null content type the copy is returned unchanged. Otherwise a tag keeps only the
        // package ids the content type also has and is dropped when none remain; for example,
        // allowed {1, 2} keeps a tag with {2, 5} and drops one with {5}.
        contentType?.let { type ->
            val allowedIds = StudioLib.getPackageStore().getContentPackages(type.id)

            val iterator = tagsList.iterator()
            while (iterator.hasNext()) {
                val tag = iterator.next()
                val tagContentIds = StudioLib.getPackageStore().getTagPackages(tag.id)
                val tagIterator = tagContentIds.iterator()
                while (tagIterator.hasNext()) {
                    if (!allowedIds.contains(tagIterator.next())) {
                        tagIterator.remove()
                    }
                }

                if (tagContentIds.isEmpty()) {
                    iterator.remove()
                }
            }
        }
        return tagsList
    }

    private fun sortTagsByAlphabet(tagList: List<Tag>): List<Tag> {
        return tagList.toMutableList().apply {
            // Orders a new list by each tag's first destructured component in natural order,
            // leaving the input untouched.
            sortWith { (name1), (name2) -> name1.compareTo(name2) }
        }
    }

    fun getFilter2(): LiveData<String> = filterSource

    private val eventSource = MutableLiveData<ConsumableEvent<TagEvent>>()
    private val eventDelegate = LiveDataDelegate(eventSource, true)
    var event: ConsumableEvent<TagEvent> by eventDelegate

    /**
     * Search queries that found no tags
     */
    private val emptyResultQueriesDelegate = hashSetOf<String>().let { queries ->
        SavedStateDelegate(savedState, { queries }, null)
    }
    private var queriesWithEmptyResults: HashSet<String> by emptyResultQueriesDelegate

    override fun onCleared() {
        super.onCleared()
        if (queriesWithEmptyResults.isNotEmpty()) {
            // A null type or id 14 adds no suffix; any other type adds a dash followed by
            // ContentType.getName.
            val contentTypeString = contentType?.let { type ->
                if (type.id != 14) "-${ContentType.getName(type.id)}" else ""
            } ?: ""
            val eventName = "AllTagsSearchQueriesWithEmptyResults"
            // The suffix follows the set's text form, so the queries cat and dog log as [cat, dog]
            // plus the suffix, in set order.
            StudioLib.logEventMap(eventName, mapOf("queries" to "$queriesWithEmptyResults$contentTypeString"))
        }
    }

    fun getEvent2(): LiveData<ConsumableEvent<TagEvent>> = eventSource

    fun getTagsStream(): LiveData<List<Tag>> = tagsStream.value

    fun setContentType(contentType: ContentType?) {
        this.contentType = contentType
    }

    fun openTag(tag: Tag) {
        // The event carries whatever content type is current at the time of the call.
        postEvent(TagEvent.TagSelectedEvent(tag, contentType))
        StudioLib.logEventMap("Open tag", hashMapOf("name" to tag.name))
    }

    private fun postEvent(e: TagEvent) {
        event = ConsumableEvent(e)
    }

    fun startSearch(query: CharSequence?, mode: Int) {
        searchActive = true
        searchQuery = query?.toString()
        searchMode = mode
        // 0 means the query found nothing; such queries are reported when the model is cleared
        if (searchMode == 0) {
            // A null query is not recorded, and a repeated query is stored once because the set
            // ignores duplicates.
            query?.let { queriesWithEmptyResults.add(it.toString()) }
        }
    }

    fun stopSearch() {
        searchActive = false
    }

    fun matchesQuery(tag: Tag, query: CharSequence?): Boolean {
        // A null query matches every tag; otherwise the trimmed query is checked against name and
        // displayName, then against the synonyms.
        if (query == null) return true
        val trimmedQuery = query.trim()
        if (tag.name.containsIgnoreCase(trimmedQuery) || tag.displayName.containsIgnoreCase(trimmedQuery))
            return true

        // When synonyms exist, their result is returned directly, so only a tag without synonyms
        // falls through to false.
        tag.synonyms?.let { synonyms ->
            return synonyms.any { synonym ->
                synonym.containsIgnoreCase(trimmedQuery)
            }
        }

        return false
    }
}
