/*
 * Shows one Miniature as a texture path cell in a FastAdapter list. Each new holder's view gets a
 * background drawable, and bindView loads bitmapModel through GlideImageLoader.load and shows the
 * selection overlay while the item is selected.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.view.View
import android.widget.ImageView
import androidx.core.view.isVisible
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.Miniature
import com.mikepenz.fastadapter.FastAdapter
import com.ixlevia.photostudio.utils.glide.GlideImageLoader

class TexturePathItem(miniature: Miniature) : AbstractMiniatureAdapterItem<TexturePathItem.TexturePathViewHolder>(miniature) {

    override fun getType(): Int {
        return TexturePathItem::class.hashCode()
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_texture_path
    }

    override fun createViewHolder(v: View): TexturePathViewHolder {
        // The background is set once, when the holder is built, not on each bind, so every
        // recycled cell keeps it.
        v.setBackgroundResource(R.drawable.color_primary_light_variant)
        return TexturePathViewHolder(v)
    }

    class TexturePathViewHolder(view: View) : FastAdapter.ViewHolder<TexturePathItem>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image_view)
        private val selectionOverlay: View = view.findViewById(R.id.selection_overlay)

        override fun bindView(item: TexturePathItem, payloads: List<Any>) {
            // Empty payloads mean a full bind, so the image is loaded; with payloads, only the
            // overlay is refreshed.
            if (payloads.isEmpty()) {
                item.miniature.bitmapModel?.let {
                    GlideImageLoader.load(it, imageView)
                }
            }
            selectionOverlay.isVisible = item.isSelected
        }

        override fun unbindView(item: TexturePathItem) {
        }
    }
}
