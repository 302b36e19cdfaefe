/*
 * Holds the dimensions offered for a style and the one selected. Database flows run on the IO
 * dispatcher and are collected in viewModelScope, so LiveData updates happen on the main thread.
 * loadDimensions seeds the list, addDimensions merges new entries into it, and the update and
 * custom methods write the selection back to the database in background coroutines.
 */
package com.ixlevia.posters.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.posters.model.StyleDimension
import app.posters.model.StyleDimensionCategory

import com.ixlevia.posters.db.StyleDimensionsDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StyleDimensionsViewModel : BaseViewModel() {
    private val dao = StyleDimensionsDatabase.getDatabase().dimensionDao()

    val styles: Flow<List<StyleDimensionCategory>> = dao.observeCategoriesWithDimensions().flowOn(Dispatchers.IO)

    private val recentDimensions = dao.observeRecentDimensions(2).flowOn(Dispatchers.IO)

    val dimensions = MutableLiveData<List<StyleDimension>>(emptyList())
    val selectedDimension = MutableLiveData<StyleDimension?>(null)
    var allowAutoSelect = true

    /**
     * A null or empty list is replaced outright. With addToTop, the new entries lead and any old
     * entries not equal to them follow, with no size limit. Otherwise only unseen entries are
     * appended and the result is cut to two: [A,B] plus [C] gives [A,B,C], which becomes [A,B],
     * while prepending [C] gives [C,A,B].
     */
    private fun addDimensions(list: List<StyleDimension>, addToTop: Boolean) {
        if (dimensions.value.isNullOrEmpty()) {
            dimensions.value = list
        } else {
            if (addToTop) {
                dimensions.value = list + dimensions.value!!.subtract(list.toSet()).toList()
            } else {
                var curList = dimensions.value!! + list.subtract(dimensions.value!!.toSet()).toList()
                if (curList.size > 2) curList = curList.subList(0, 2)
                dimensions.value = curList
            }
        }
    }

    /**
     * Stamps the current time on the selected dimension and saves it, or creates, selects and
     * inserts a new one from width and height. The id is returned before the background write
     * finishes.
     */
    fun updateDimensionUsage(width: Int, height: Int): Int {
        val savedDimensions = selectedDimension.value
        if (savedDimensions != null) {
            savedDimensions.lastTimeUsed = System.currentTimeMillis()
            viewModelScope.launch(Dispatchers.IO) {
                dao.updateDimension(savedDimensions)
            }
            return savedDimensions.id
        } else {
            val newDimension = StyleDimension(1000, 0, width, height, System.currentTimeMillis())
            selectedDimension.value = newDimension
            viewModelScope.launch(Dispatchers.IO) {
                dao.insertDimensions(newDimension)
            }
            return newDimension.id
        }
    }

    fun clearSelectedDimension() {
        // The check avoids notifying observers with a redundant null.
        if (selectedDimension.value != null) {
            selectedDimension.value = null
        }
    }

    /**
     * Each call starts its own recents collector, which lasts for the view model's lifetime.
     */
    fun loadDimensions(styleId: Int, autoFill: Boolean) {
        if (styleId != 0) {
            viewModelScope.launch {
                val style = withContext(Dispatchers.IO) { dao.getDimensionById(styleId) }
                addDimensions(listOf(style), true)
                selectedDimension.value = style
                // Recents are merged after the style's dimension is placed first, so [S] plus
                // recents [R1,R2] ends as [S,R1].
                recentDimensions.onEach {
                    addDimensions(it, false)
                }.launchIn(this)
            }
        } else {
            recentDimensions.onEach {
                // Auto-selection happens only when autoFill is set, nothing is selected yet and
                // recents exist.
                if (selectedDimension.value == null && it.isNotEmpty() && autoFill) {
                    selectedDimension.value = it[0]
                }
                addDimensions(it, false)
            }.launchIn(viewModelScope)
        }
    }

    /**
     * The dimension is shown first and selected immediately, before the insert completes.
     */
    fun setCustomDimension(width: Int, height: Int) {
        val dimension = StyleDimension(1000, 0, width, height, System.currentTimeMillis())
        addDimensions(listOf(dimension), true)
        selectedDimension.value = dimension
        viewModelScope.launch(Dispatchers.IO) {
            dao.insertDimensions(dimension)
        }
    }
}
