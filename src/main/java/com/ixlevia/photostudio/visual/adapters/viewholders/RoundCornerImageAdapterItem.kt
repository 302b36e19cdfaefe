/*
 * Miniature thumbnail cell whose identity and equality come from the miniature base class. A full
 * bind loads the miniature's model through GlideImageLoader. Every bind restyles the selection
 * overlay and shows or hides it, with a background chosen by roundCorner.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.mikepenz.fastadapter.FastAdapter

class RoundCornerImageAdapterItem(miniature: Miniature, private val roundCorner: Boolean)
    : AbstractMiniatureAdapterItem<RoundCornerImageAdapterItem.RoundCornerImageViewHolder>(miniature) {

    override val type: Int
        get() = RoundCornerImageAdapterItem::class.hashCode()

    override val layoutRes: Int
        get() = R.layout.item_round_corner_image

    override fun getViewHolder(v: View): RoundCornerImageViewHolder {
        return RoundCornerImageViewHolder(v)
    }

    class RoundCornerImageViewHolder(view: View) : FastAdapter.ViewHolder<RoundCornerImageAdapterItem>(view) {
        private val imageView = itemView.findViewById<ImageView>(R.id.image_view)
        private val selectionOverlay = itemView.findViewById<View>(R.id.selection_overlay)

        override fun bindView(item: RoundCornerImageAdapterItem, payloads: List<Any>) {
            // Partial binds skip the load, so the thumbnail is not reloaded. A null model leaves
            // whatever image the holder already shows.
            if (payloads.isEmpty()) {
                item.miniature.model?.let {
                    GlideImageLoader.loadWithView(it, imageView)
                }
            }

            selectionOverlay.also {
                // When roundCorner is true the settings-with-background drawable is used;
                // otherwise the plain selected drawable is used.
                it.setBackgroundResource(if (item.roundCorner) R.drawable.ic_settings_with_bg else R.drawable.item_selected)
                it.isVisible = item.isSelected
            }
        }

        override fun unbindView(item: RoundCornerImageAdapterItem) {}
    }
}
