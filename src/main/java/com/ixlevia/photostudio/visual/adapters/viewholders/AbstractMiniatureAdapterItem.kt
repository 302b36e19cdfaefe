/*
 * Base for FastAdapter list items that wrap a Miniature, tying item identity to the miniature's id
 * and equality to the wrapped miniature.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.Miniature

abstract class AbstractMiniatureAdapterItem<VH : RecyclerView.ViewHolder>(val miniature: Miniature)
    : com.mikepenz.fastadapter.items.AbstractItem<VH>() {

    /**
     * Assignments are discarded, so the identifier always tracks miniature.id widened to Long.
     */
    override var identifier: Long set(id) {}

    get() {
        return miniature.id.toLong()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // Equality also requires the base item's own check to pass.
        if (!super.equals(other)) return false

        other as AbstractMiniatureAdapterItem<*>

        return miniature == other.miniature
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + miniature.hashCode()
        return result
    }
}
