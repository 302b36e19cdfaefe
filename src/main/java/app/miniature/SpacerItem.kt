/*
 * Adds a spacer view to a list, with a width from the constructor, a height that wraps its content
 * and an identifier tied to a pack id; binding does nothing.
 */
package app.miniature

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

/**
 * Two spacers built with the same packId share one identifier.
 */
class SpacerItem(
    private val packId: Int,
    private val size: Int = ViewGroup.LayoutParams.MATCH_PARENT,
) : AbstractItem<SpacerItem.ViewHolder>() {
    
    override val type: Int
        get() = SpacerItem::class.hashCode()
    
    override val layoutRes: Int get() = R.layout.spacer_item
    
    override fun getViewHolder(v: View): ViewHolder {
        // Set once per holder, so a recycled holder keeps the width of the item that first created
        // it.
        v.layoutParams = RecyclerView.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ViewHolder(v)
    }
    
    /**
     * The identifier is the pack id, and setting it is ignored, so this value never changes.
     */
    override var identifier: Long
        get() = packId.toLong()
        set(value) {}
    
    class ViewHolder(v: View) : FastAdapter.ViewHolder<SpacerItem>(v) {
        override fun bindView(item: SpacerItem, payloads: List<Any>) {}
        
        override fun unbindView(item: SpacerItem) {}
    }
}
