/*
 * Grid cell that shows a fixed colour swatch drawable, with a selection overlay toggled from the
 * item's selected flag on every bind.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.ixlevia.posters.R

class ColorAdapterItem(val drawable: Drawable) : com.mikepenz.fastadapter.items.AbstractItem<ColorAdapterItem.ColorViewHolder>() {

    /**
     * An id resource serves as the view type, so RecyclerView pools these holders apart from other
     * item kinds.
     */
    override val type: Int
        get() = R.id.item_color

    override val layoutRes: Int get() {
        return R.layout.item_color
    }

    override fun getViewHolder(v: View): ColorViewHolder {
        return ColorViewHolder(v)
    }

    class ColorViewHolder(view: View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<ColorAdapterItem>(view) {
        private val imageView = itemView.findViewById<ImageView>(R.id.image_view)
        private val selectionOverlay = itemView.findViewById<View>(R.id.selection_overlay)

        override fun bindView(item: ColorAdapterItem, payloads: List<Any>) {
            imageView.setImageDrawable(item.drawable)
            // Payloads are ignored, so every bind, full or partial, reapplies both the drawable
            // and the overlay.
            selectionOverlay.isVisible = item.isSelected
        }

        override fun unbindView(item: ColorAdapterItem) {}
    }
}
