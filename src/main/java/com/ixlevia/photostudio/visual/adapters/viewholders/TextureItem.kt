/*
 * Shows one Miniature as a texture cell in a FastAdapter list. The holder loads the miniature's
 * bitmapModel through GlideImageLoader.load and shows a selection overlay while the item is
 * selected.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.Miniature
import com.mikepenz.fastadapter.FastAdapter
import com.ixlevia.photostudio.utils.glide.GlideImageLoader

class TextureItem(miniature: Miniature) : AbstractMiniatureAdapterItem<TextureItem.TextureViewHolder>(miniature) {

    /**
     * The view type is an id resource value rather than a class hash, so all TextureItem cells
     * share one holder pool.
     */
    override fun getType(): Int {
        return R.id.item_texture
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_texture
    }

    override fun createViewHolder(v: View): TextureViewHolder = TextureViewHolder(v)

    class TextureViewHolder(view: View) : FastAdapter.ViewHolder<TextureItem>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image_view)
        private val selectionOverlay: View = view.findViewById(R.id.selection_overlay)

        override fun bindView(item: TextureItem, payloads: List<Any>) {
            if (payloads.isEmpty()) {
                // With no bitmapModel, no load starts and the image view is left as it was.
                item.miniature.bitmapModel?.let {
                    GlideImageLoader.load(it, imageView)
                }
            }
            selectionOverlay.isVisible = item.isSelected
        }

        override fun unbindView(item: TextureItem) {
        }
    }
}
