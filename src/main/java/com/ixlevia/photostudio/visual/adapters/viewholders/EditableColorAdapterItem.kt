package com.ixlevia.photostudio.visual.adapters.viewholders

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.ixlevia.posters.R

/**
 * Binds like ColorAdapterItem but has its own layout and view type, so the two never reuse each
 * other's holders.
 */
class EditableColorAdapterItem(private val drawable: Drawable) :
    pc.a_2<EditableColorAdapterItem.EditableColorViewHolder>() {

    override val type: Int
        get() = R.id.item_editable_color

    override fun p(): Int {
        return R.layout.item_color_editable
    }

    override fun q(v: View): EditableColorViewHolder {
        return EditableColorViewHolder(v)
    }

    class EditableColorViewHolder(view: View) : mc.b_2.c_2<EditableColorAdapterItem>(view) {

        private val imageView = itemView.findViewById<ImageView>(R.id.image_view)
        private val selectionOverlay = itemView.findViewById<View>(R.id.selection_overlay)

        override fun f(item: EditableColorAdapterItem, payloads: List<Any>) {
            // Payloads are ignored, so every bind sets both the drawable and the overlay.
            imageView.setImageDrawable(item.drawable)
            selectionOverlay.isVisible = item.a()
        }

        override fun i(item: EditableColorAdapterItem) {}
    }
}
