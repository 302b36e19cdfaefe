/*
 * Miniature cell for overlays. Its full bind clears the image when the miniature has no model, so
 * a recycled holder does not keep an earlier picture, and the selection view is refreshed on every
 * bind.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter

class OverlayMiniatureItem(miniature: Miniature) : AbstractMiniatureItem<OverlayMiniatureItem.OverlayMiniatureHolder>(miniature) {
    override val type: Int get() {
        // The view type comes from the class hash and is distinct from the other miniature item
        // classes.
        return OverlayMiniatureItem::class.hashCode()
    }

    override val layoutRes: Int get() {
        return R.layout.overlayMiniatureLayout
    }

    override fun getViewHolder(v: View): OverlayMiniatureHolder {
        return OverlayMiniatureHolder(v)
    }

    class OverlayMiniatureHolder(view: View) : FastAdapter.ViewHolder<OverlayMiniatureItem>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image)
        private val selectionView: View = view.findViewById(R.id.selection)

        override fun bindView(item: OverlayMiniatureItem, payloads: List<Any>) {
            // The image loads only when payloads are empty; any payload bind skips it and updates
            // selection alone. With a null model the image is cleared.
            if (payloads.isEmpty()) {
                val model = item.miniature.getModel()
                if (model != null) GlideImageLoader.loadWithView(model, imageView) else imageView.setImageDrawable(null)
            }

            // This runs on payload binds too, so selection can change without reloading the image.
            selectionView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: OverlayMiniatureItem) {
            // ignore
        }
    }
}
