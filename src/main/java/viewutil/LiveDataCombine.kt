/*
 * Merges two LiveData into one whose value block computes from both current values. Updates from
 * the second source are ignored until the receiver has emitted once.
 */
package viewutil

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

fun <T, K, R> LiveData<T>.combine(liveData: LiveData<K>, block: T.(K?) -> R): LiveData<R> = MediatorLiveData<R>().apply {
    var firstSet = false
    fun onFirstChanged(o: Any?) {
        firstSet = true
        value = block(this@combine.value as T, liveData.value)
    }
    fun onSecondChanged(o: Any?) {
        if (!firstSet) return
        value = block(this@combine.value as T, liveData.value)
    }
    addSource(this@combine, ::onFirstChanged)
    addSource(liveData, ::onSecondChanged)
}
