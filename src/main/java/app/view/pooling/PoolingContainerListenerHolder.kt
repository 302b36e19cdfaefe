/*
 * Keeps the pooling-container listeners of one view in registration order and notifies them in
 * reverse when the view is released.
 */
package app.view.pooling

import androidx.customview.poolingcontainer.PoolingContainerListener

internal class PoolingContainerListenerHolder {
    private val listeners = mutableListOf<PoolingContainerListener>()

    fun addListener(listener: PoolingContainerListener) {
        // A listener added twice is stored twice and notified twice.
        listeners.add(listener)
    }

    fun onRelease() {
        // Listeners are released in reverse order of registration
        for (i in listeners.lastIndex downTo 0) {
            listeners[i].onRelease()
        }
    }

    fun removeListener(listener: PoolingContainerListener) {
        // Removes only the first matching occurrence.
        listeners.remove(listener)
    }
}
