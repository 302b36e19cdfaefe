package app.miniature

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import vi.b_2
import yi.a_2

class SpacerItem(
    private val packId: Int,
    private val size: Int = ViewGroup.LayoutParams.MATCH_PARENT,
) : a_2<SpacerItem.ViewHolder>() {
    
    override val type: Int
        get() = SpacerItem::class.hashCode()
    
    override fun r(): Int = R.layout.spacer_item
    
    override fun s(v: View): ViewHolder {
        // The width comes from size, which defaults to MATCH_PARENT, and the height wraps the
        // content.
        v.layoutParams = RecyclerView.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ViewHolder(v)
    }
    
    /**
     * The pack id is returned from b(), and o() ignores any value it is given, so this value never
     * changes.
     */
    override fun b(): Long = packId.toLong()

    override fun o(value: Long) {}
    
    class ViewHolder(v: View) : b_2.c<SpacerItem>(v) {
        override fun d(item: SpacerItem, payloads: List<Any>) {}
        
        override fun i(item: SpacerItem) {}
    }
}
