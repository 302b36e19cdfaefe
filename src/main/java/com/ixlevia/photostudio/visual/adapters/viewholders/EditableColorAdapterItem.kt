/*
 * Swatch cell like the plain colour item, but inflated from the editable-colour layout and given
 * its own view type, so both kinds can sit in one list without sharing holders.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.ixlevia.posters.R

/**
 * The drawable is private yet readable from the nested holder, because Kotlin nested classes can
 * see the outer class's private members.
 */
class EditableColorAdapterItem(private val drawable: Drawable) :
    com.mikepenz.fastadapter.items.AbstractItem<EditableColorAdapterItem.EditableColorViewHolder>() {

    override val type: Int
        get() = R.id.item_editable_color

    override val layoutRes: Int get() {
        return R.layout.item_color_editable
    }

    override fun getViewHolder(v: View): EditableColorViewHolder {
        return EditableColorViewHolder(v)
    }

    class EditableColorViewHolder(view: View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<EditableColorAdapterItem>(view) {

        private val imageView = itemView.findViewById<ImageView>(R.id.image_view)
        private val selectionOverlay = itemView.findViewById<View>(R.id.selection_overlay)

        override fun bindView(item: EditableColorAdapterItem, payloads: List<Any>) {
            imageView.setImageDrawable(item.drawable)
            // Payloads are not inspected, so every bind reapplies the drawable and the item's
            // selection state.
            selectionOverlay.isVisible = item.isSelected
        }

        override fun unbindView(item: EditableColorAdapterItem) {}
    }
}
