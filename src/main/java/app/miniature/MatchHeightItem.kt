/*
 * Spacer item with no content; its only effect is the layout params set when its holder is
 * created, with full parent height and the given width.
 */
package app.miniature

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

/**
 * The default size of -1 equals MATCH_PARENT, so the width also fills the parent unless a pixel
 * size is passed.
 */
class MatchHeightItem(private val size: Int = -1) : AbstractItem<MatchHeightItem.MatchHeightHolder>() {
    override val type: Int get() {
        return MatchHeightItem::class.hashCode()
    }

    override val layoutRes: Int get() {
        return R.layout.matchHeightLayout
    }

    override fun getViewHolder(v: View): MatchHeightHolder {
        // The size is applied only here; the binds below never touch the params.
        v.layoutParams = RecyclerView.LayoutParams(size, RecyclerView.LayoutParams.MATCH_PARENT)
        return MatchHeightHolder(v)
    }

    class MatchHeightHolder(view: View) : FastAdapter.ViewHolder<MatchHeightItem>(view) {
        override fun bindView(item: MatchHeightItem, payloads: List<Any>) {
            //no op
        }

        override fun unbindView(item: MatchHeightItem) {
            //no op
        }
    }
}
