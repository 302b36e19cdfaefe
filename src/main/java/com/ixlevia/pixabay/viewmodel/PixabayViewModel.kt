/*
 * Holds the state for an image-search screen. Recent images and saved search tags arrive as
 * LiveData from the database DAOs and are merged with predefined tags into combinedItems, which is
 * rebuilt whenever any of its three sources emits or showRecent is set. Selections, events and
 * image-id changes reach observers through MutableLiveData set synchronously, while inserts and
 * deletes run on the IO dispatcher in viewModelScope.
 */
package com.ixlevia.pixabay.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.ixlevia.pixabay.ImageItem
import com.ixlevia.posters.R
import com.ixlevia.pixabay.PxbEvent
import com.ixlevia.pixabay.TagBase
import com.ixlevia.pixabay.db.PixabayDatabase
import com.ixlevia.pixabay.toLargeImageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import storage.ImageEntity
import storage.SearchTagEntity

class PixabayViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private fun toImageItems(items: List<ImageEntity>): List<ImageItem> =
            items.map { it.toLargeImageItem() }

        private fun toTagItems(items: List<SearchTagEntity>): List<TagBase.TagName> =
            items.map { TagBase.TagName(it.tag) }

        /**
         * Orders by displayTag. A null first tag or null first displayTag compares as equal (0),
         * and a null second displayTag is compared as the empty string, so "b" against null gives
         * a positive result.
         */
        private fun compareTags(tag1: TagBase.PredefinedTagItem?, tag2: TagBase.PredefinedTagItem?): Int =
            tag1?.displayTag?.compareTo(tag2?.displayTag ?: "") ?: 0
    }

    private val database = PixabayDatabase.getDatabase(application.applicationContext)
    private val recentDao = database.recentImageDao
    private val tagDao = database.tagDao

    var query: String = ""
    var pageSize: Int = 5
    /**
     * Setting this rebuilds combinedItems at once, so the add-tag item appears or disappears
     * without waiting for a source to emit.
     */
    var showRecent: Boolean = true
        set(value) {
            field = value
            rebuildItems()
        }
    var selectedImageId: Int = -1
        private set

    val imageSelection = MutableLiveData<Pair<String, ImageItem>>()
    val events = MutableLiveData<PxbEvent>()
    val imageIdChanges = MutableLiveData<Int>()

    private val tags = MutableLiveData<List<TagBase.PredefinedTagItem>?>()
    val images: LiveData<List<ImageItem>> = recentDao.getAll().map { toImageItems(it) }
    val combinedItems = MediatorLiveData<List<TagBase>>()

    private val savedTags: LiveData<List<TagBase.TagName>> = tagDao.getAll().map { toTagItems(it) }

    init {
        combinedItems.addSource(images) { rebuildItems() }
        combinedItems.addSource(savedTags) { rebuildItems() }
        combinedItems.addSource(tags) { rebuildItems() }
    }

    /**
     * Builds the list in a fixed order: the add-tag item if showRecent is set, the clear item only
     * when images holds a non-empty value, then saved tags, then predefined tags. Any source with
     * no value yet counts as empty.
     */
    private fun rebuildItems() {
        val clearItem = TagBase.ClearItem(R.string.clearLabel)
        val newList = run {
            val isEmpty = images.value?.isEmpty() ?: true
            val recent = if (showRecent) listOf(TagBase.AddTagItem((R.string.addTagLabel))) else emptyList()
            val clear = if (isEmpty) emptyList() else listOf(clearItem)
            recent + clear + (savedTags.value ?: emptyList()) + (tags.value ?: emptyList())
        }
        combinedItems.value = newList
    }

    fun postEvent(event: PxbEvent) {
        events.value = event
    }

    fun selectImage(item: ImageItem, saveToRecent: Boolean) {
        if (saveToRecent) {
            viewModelScope.launch(Dispatchers.IO) {
                recentDao.insert(item.toTagItem())
            }
        }
        imageSelection.value = Pair(item.searchQuery, item)
    }

    /**
     * A null map sets tags to null, which rebuildItems treats as no predefined tags.
     */
    fun updateTags(tags: HashMap<String, String>?) {
        val tagItems = tags?.map {
            TagBase.PredefinedTagItem(it.key, it.value)
        }?.sortedWith { tag1, tag2 -> compareTags(tag1, tag2) }
        this.tags.value = tagItems
    }

    fun selectImageId(imageId: Int) {
        // Emits only on a real change. Because the start value is -1, the first call with any
        // other id emits.
        if (imageId != selectedImageId) {
            selectedImageId = imageId
            imageIdChanges.value = imageId
        }
    }

    fun deleteTag(tag: String) {
        viewModelScope.launch(Dispatchers.IO) {
            tagDao.deleteTag(tag)
        }
    }
}
