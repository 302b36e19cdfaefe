package com.ixlevia.photostudio.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A [MediatorLiveData] that emits a value from the source and ignores further values
 * until the throttle delay has passed.
 */
class ThrottledFirstLiveData<T>(
    source: LiveData<T>,
    private val throttleDelay: Long,
    private val scope: CoroutineScope
) : MediatorLiveData<T>() {
    /**
     * The job only marks the throttle window and does no work itself.
     */
    private var throttleJob: Job? = null

    init {
        addSource(source) { onValueChanged(it) }
    }

    private fun onValueChanged(newValue: T) {
        // Values that arrive during an active window are dropped, not deferred.
        if (throttleJob?.isActive == true) return
        value = newValue
        // The first value is emitted at once and then opens the window.
        throttleJob = scope.launch { delay(throttleDelay) }
    }
}
