/*
 * Shares loading state for screens. showLoading sets the flag directly on the caller's thread.
 * hideLoading clears it after an optional delay. fireLoadingEvent posts a signal that has no
 * payload. The getters return the same objects typed as read-only LiveData.
 */
package com.ixlevia.posters.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class BaseViewModel : ViewModel() {

    var loading = MutableLiveData<Boolean>()
    private var enabled = MutableLiveData<Boolean>()
    private var messageId = MutableLiveData<Int>()
    private var message = MutableLiveData<String>()
    private var retryEvent = MutableLiveData<Unit>()
    private var closeEvent = MutableLiveData<Unit>()
    var loadingEvent = MutableLiveData<Unit>()

    /**
     * postValue lets this be called from any thread, but several posts before delivery arrive as
     * one.
     */
    fun fireLoadingEvent() {
        loadingEvent.postValue(Unit)
    }

    fun getLoadingEvent(): LiveData<Unit> {
        return loadingEvent
    }

    /**
     * If the scope is cleared during the delay, false is never set.
     */
    fun hideLoading(delay: Long = 0L) {
        // viewModelScope runs on the main dispatcher, so the value can be set directly.
        viewModelScope.launch {
            delay(delay)
            loading.value = false
        }
    }

    fun getLoading(): LiveData<Boolean> {
        return loading
    }

    fun showLoading() {
        // Skipping the assignment when loading is already true avoids notifying observers a second
        // time.
        if (loading.value != true) {
            loading.value = true
        }
    }
}
