package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A specialized [MediatorLiveData] that emits values from a source [LiveData], but only after a
 * period of inactivity defined by [duration] milliseconds.
 *
 * @param T The type of value held by this [LiveData].
 * @param source The source [LiveData] to observe.
 * @param duration The debounce duration in milliseconds.
 * @param coroutineScope The scope used to manage the debounce timer coroutine.
 */
internal class DebouncedLiveData<T>(
    source: LiveData<T>,
    private val duration: Long,
    private val coroutineScope: CoroutineScope
) : MediatorLiveData<T>() {

    private var job: Job? = null

    init {
        addSource(source) { x -> onValueChanged(x) }
    }

    private fun onValueChanged(value: T) {
        // Dropping the pending post keeps only the latest value. With duration 300, values at 0 ms
        // and 100 ms post only the second, at 400 ms.
        job?.cancel()
        job = coroutineScope.launch {
            delay(duration)
            // postValue because the scope's dispatcher need not be the main thread.
            postValue(value)
        }
    }
}
