/*
 * Passes source values on at most once per throttle window and emits the newest value seen when
 * the window's delay ends.
 */
package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A [MediatorLiveData] that emits the latest value from the source once the throttle delay has passed.
 */
class ThrottledLastLiveData<T>(
    source: LiveData<T>,
    private val throttleDelay: Long,
    private val scope: CoroutineScope
) : MediatorLiveData<T>() {
    private var pendingValue: T? = null
    private var throttleJob: Job? = null

    init {
        addSource(source) { onValueChanged(it) }
    }

    private fun onValueChanged(newValue: T) {
        // It is stored before the job check, so a value that arrives during a running window
        // replaces the older one and is the one emitted.
        pendingValue = newValue
        if (throttleJob?.isActive == true) return
        throttleJob = scope.launch {
            delay(throttleDelay)
            // Three updates inside one window end in a single emission of the third.
            pendingValue?.let { value = it }
            pendingValue = null
        }
    }
}
