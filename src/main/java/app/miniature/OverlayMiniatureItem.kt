package app.miniature

import android.view.View
import android.widget.ImageView
import com.ixlevia.posters.R.layout as ResourceIdsOne
import com.ixlevia.posters.R.id as ViewIds
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import vi.b_2

class OverlayMiniatureItem(miniature: Miniature) : AbstractMiniatureItem<OverlayMiniatureItem.OverlayMiniatureHolder>(miniature) {
    override fun getType(): Int {
        // All OverlayMiniatureItems share one view type, taken from the class hash.
        return OverlayMiniatureItem::class.hashCode()
    }

    override fun r(): Int {
        return ResourceIdsOne.overlayMiniatureLayout
    }

    override fun s(v: View): OverlayMiniatureHolder {
        return OverlayMiniatureHolder(v)
    }

    class OverlayMiniatureHolder(view: View) : b_2.c<OverlayMiniatureItem>(view) {
        private val imageView: ImageView = view.findViewById(ViewIds.image)
        private val selectionView: View = view.findViewById(ViewIds.selection)

        override fun d(item: OverlayMiniatureItem, payloads: List<Any>) {
            // The image loads only when payloads are empty; any payload bind skips it and updates
            // selection alone. With a null model the old image stays.
            if (payloads.isEmpty()) {
                item.miniature.getModel()?.let { GlideImageLoader.loadWithView(it, imageView) }
            }

            selectionView.visibility = if (item.l()) View.VISIBLE else View.GONE
        }

        override fun i(item: OverlayMiniatureItem) {
            // ignore
        }
    }
}
