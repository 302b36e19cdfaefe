/*
 * Fills a list slot with an empty view whose width comes from the constructor and whose height
 * matches the parent; binding does nothing.
 */
package app.miniature

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

class EmptySpaceItem(
    private val size: Int = ViewGroup.LayoutParams.MATCH_PARENT,
) : AbstractItem<EmptySpaceItem.ViewHolder>() {
    
    override val type: Int
        get() = EmptySpaceItem::class.hashCode()
    
    override val layoutRes: Int get() = R.layout.space_item
    
    override fun getViewHolder(v: View): ViewHolder {
        // Layout params are set only once, when the holder is made. Because every instance shares
        // one type, a recycled holder keeps the width of the item that created it.
        v.layoutParams = RecyclerView.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT)
        return ViewHolder(v)
    }
    
    class ViewHolder(v: View) : FastAdapter.ViewHolder<EmptySpaceItem>(v) {
        override fun bindView(item: EmptySpaceItem, payloads: List<Any>) {}
        
        override fun unbindView(item: EmptySpaceItem) {}
    }
}
