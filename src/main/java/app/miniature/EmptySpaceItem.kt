package app.miniature

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import vi.b_2
import yi.a_2

class EmptySpaceItem(
    private val size: Int = ViewGroup.LayoutParams.MATCH_PARENT,
) : a_2<EmptySpaceItem.ViewHolder>() {
    
    override val type: Int
        get() = EmptySpaceItem::class.hashCode()
    
    override fun r(): Int = R.layout.space_item
    
    override fun s(v: View): ViewHolder {
        // The width comes from size, and the height always fills the parent, unlike SpacerItem,
        // which wraps its content.
        v.layoutParams = RecyclerView.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT)
        return ViewHolder(v)
    }
    
    class ViewHolder(v: View) : b_2.c<EmptySpaceItem>(v) {
        override fun d(item: EmptySpaceItem, payloads: List<Any>) {}
        
        override fun i(item: EmptySpaceItem) {}
    }
}
