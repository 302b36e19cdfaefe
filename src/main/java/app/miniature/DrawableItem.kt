/*
 * Shows a fixed drawable as a miniature thumbnail, with a selection view shown only while the item
 * is selected.
 */
package app.miniature

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

/**
 * All DrawableItems report the same type id, so their view holders are reused across instances.
 */
class DrawableItem(
    private val drawable: Drawable
) : AbstractItem<DrawableItem.ViewHolder>() {

    override val type: Int
        get() = R.id.miniature

    override val layoutRes: Int get() = R.layout.item_miniature

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    class ViewHolder(v: View) : FastAdapter.ViewHolder<DrawableItem>(v) {

        private val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val visibilityView: View = v.findViewById(R.id.visibility)

        override fun bindView(item: DrawableItem, payloads: List<Any>) {
            thumbnail.setImageDrawable(item.drawable)
            visibilityView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        /**
         * Nothing is cleared here, so a recycled view keeps the drawable until the next bind
         * replaces it.
         */
        override fun unbindView(item: DrawableItem) {

        }
    }
}
