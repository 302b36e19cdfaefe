/*
 * Reads the non-empty category groups from the cache store, and whether any favorites are checked,
 * on the Default dispatcher, then publishes each result through LiveData once the background work
 * returns; both reads start when the view model is created.
 */
package com.ixlevia.posters.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ixlevia.posters.core.App
import posters.config.Category
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GroupsViewModel : BaseViewModel() {
    val groups = MutableLiveData<List<Category>>()
    fun getGroups(): LiveData<List<Category>> = groups
    private var loadJob: Job? = null
    
    val favoritesVisible = MutableLiveData<Boolean>()
    fun getFavoritesVisible(): LiveData<Boolean> = favoritesVisible
    
    init {
        loadGroups()
        checkFavoritesVisibility()
    }
    
    fun checkFavoritesVisibility() {
        viewModelScope.launch {
            val hasChecked = withContext(Dispatchers.Default) {
                App.getFavoritesStore().hasCheckedFavorites()
            }
            // Set with value after withContext returns, so the flag is written back in the
            // launching coroutine's context rather than on the background thread.
            favoritesVisible.value = hasChecked
        }
    }

    fun loadGroups() {
        // A load that is still running is not started again
        if (loadJob != null && loadJob!!.isActive) return
        showLoading()
        loadJob = viewModelScope.launch {
            val groups: List<Category> = withContext(Dispatchers.Default) {
                App.getCacheStore().getNonEmptyGroups()
            }
            // The qualifier is needed because the local groups list shadows the LiveData property
            // of the same name.
            this@GroupsViewModel.groups.setValue(groups)
            hideLoading()
        }
    }
}
