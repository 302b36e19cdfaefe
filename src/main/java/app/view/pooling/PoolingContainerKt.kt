/*
 * Keeps state for pooling containers in view tags. One tag holds a Boolean flag and another holds
 * a listener holder per view. Adding and removing listeners go through that holder. The release
 * functions walk the view tree and call onRelease on the holder of each visited view.
 */
package app.view.pooling

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.ancestors
import androidx.core.view.children
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.customview.poolingcontainer.R

private val POOLING_HOLDER_TAG_KEY = R.id.pooling_container_listener_holder_tag
private val IS_POOLING_TAG_KEY = R.id.is_pooling_container_tag

@SuppressLint("ExecutorRegistration")
public fun View.addPoolingContainerListener(listener: PoolingContainerListener) {
    getPoolingContainerListenerHolder().addListener(listener)
}

@SuppressLint("ExecutorRegistration")
public fun View.removePoolingContainerListener(listener: PoolingContainerListener) {
    getPoolingContainerListenerHolder().removeListener(listener)
}

public var View.isPoolingContainer: Boolean
    get() = getTag(IS_POOLING_TAG_KEY) as? Boolean ?: false
    set(value) {
        setTag(IS_POOLING_TAG_KEY, value)
    }

public fun View.releaseDescendants() {
    // allViews also yields this view itself, so its own listeners are released along with those of
    // every descendant.
    allViews.forEach { view ->
        view.getPoolingContainerListenerHolder().onRelease()
    }
}

public fun ViewGroup.releaseChildren() {
    // Only the direct children are visited, not deeper descendants or this group.
    children.forEach { view ->
        view.getPoolingContainerListenerHolder().onRelease()
    }
}

// Returns the listener holder kept in this view's tag, creating and storing it on first access.
private fun View.getPoolingContainerListenerHolder(): PoolingContainerListenerHolder {
    var holder = getTag(POOLING_HOLDER_TAG_KEY) as PoolingContainerListenerHolder?
    if (holder == null) {
        holder = PoolingContainerListenerHolder()
        setTag(POOLING_HOLDER_TAG_KEY, holder)
    }
    return holder
}

/**
 * ancestors walks up the parent chain and excludes this view. A view marked as a pooling container
 * is therefore not counted as within one itself.
 */
public fun View.isWithinPoolingContainer(): Boolean =
    this.ancestors.any { it is View && it.isPoolingContainer }
