package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * A [MediatorLiveData] that only emits values from a source [LiveData] that satisfy a given predicate.
 *
 * This is useful for filtering data streams and exposing only a subset of values to observers.
 *
 * Example:
 * ```
 * val filteredLiveData = FilteredLiveData(sourceLiveData) { value -> value > 10 }
 * ```
 *
 * @param T The type of data held by the LiveData.
 * @param source The source [LiveData] to observe.
 * @param predicate A function that takes a value from the source LiveData and returns `true` if
 * the value should be set as this LiveData's value, `false` otherwise.
 */
class FilteredLiveData<T>(
    source: LiveData<T>,
    private val predicate: (T) -> Boolean
) : MediatorLiveData<T>() {

    init {
        // A rejected value leaves the last accepted one in place for observers.
        addSource(source) { value ->
            if (predicate(value)) {
                this.value = value
            }
        }
    }
}
