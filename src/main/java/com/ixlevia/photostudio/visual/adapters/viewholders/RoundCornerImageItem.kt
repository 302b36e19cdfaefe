/*
 * Shows one Miniature as a cell in a FastAdapter list. The item supplies its view type and layout
 * and wraps each inflated view in a holder. The holder's bindView loads the miniature's model with
 * GlideImageLoader.loadWithView and shows a selection overlay while isSelected is true.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.Miniature
import com.mikepenz.fastadapter.FastAdapter
import com.ixlevia.photostudio.utils.glide.GlideImageLoader

class RoundCornerImageItem(miniature: Miniature) : AbstractMiniatureAdapterItem<RoundCornerImageItem.RoundCornerImageViewHolder>(miniature) {
    /**
     * The class hash is this item's view type, so every RoundCornerImageItem shares one recycled
     * holder pool.
     */
    override val type: Int
        get() = RoundCornerImageItem::class.hashCode()

    override val layoutRes: Int
        get() = R.layout.item_round_corner_image

    override fun getViewHolder(v: View): RoundCornerImageViewHolder = RoundCornerImageViewHolder(v)

    class RoundCornerImageViewHolder(view: View) : FastAdapter.ViewHolder<RoundCornerImageItem>(view) {
        // Both views are looked up once per holder, so a recycled holder reuses them on every
        // later bind.
        private val imageView: ImageView = view.findViewById(R.id.image_view)
        private val selectionOverlay: View = view.findViewById(R.id.selection_overlay)

        override fun bindView(item: RoundCornerImageItem, payloads: List<Any>) {
            // A non-empty payload list marks a partial rebind, so the image load is skipped and
            // only the overlay below is updated; an empty list means a full bind.
            if (payloads.isEmpty()) {
                // With no model nothing is loaded.
                item.miniature.model?.let {
                    GlideImageLoader.loadWithView(it, imageView)
                }
            }
            selectionOverlay.isVisible = item.isSelected
        }

        override fun unbindView(item: RoundCornerImageItem) {
        }
    }
}
