/*
 * Spacer item whose only effect is the width and wrap-content height set on its view when the
 * holder is created; its binds do nothing.
 */
package app.miniature

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

/**
 * The default of -1 equals MATCH_PARENT, so without a size the spacer spans the parent's width.
 */
class WrapHeightItem(private val size: Int = -1) : AbstractItem<WrapHeightItem.WrapHeightHolder>() {
    override val type: Int get() {
        return WrapHeightItem::class.hashCode()
    }

    override val layoutRes: Int get() {
        return R.layout.wrapHeightLayout
    }

    override fun getViewHolder(v: View): WrapHeightHolder {
        // With WRAP_CONTENT, the inflated layout decides the spacer's height.
        v.layoutParams = RecyclerView.LayoutParams(size, RecyclerView.LayoutParams.WRAP_CONTENT)
        return WrapHeightHolder(v)
    }

    class WrapHeightHolder(view: View) : FastAdapter.ViewHolder<WrapHeightItem>(view) {
        override fun bindView(item: WrapHeightItem, payloads: List<Any>) {
            //no op
        }

        override fun unbindView(item: WrapHeightItem) {
            //no op
        }
    }
}
