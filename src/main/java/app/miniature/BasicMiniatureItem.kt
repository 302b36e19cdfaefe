package app.miniature

import android.view.View
import android.widget.ImageView
import com.ixlevia.posters.R.layout as ResourceIdsOne
import com.ixlevia.posters.R.id as ViewIds
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import vi.b_2

class BasicMiniatureItem(miniature: Miniature) : AbstractMiniatureItem<BasicMiniatureItem.BasicMiniatureHolder>(miniature) {
    override fun getType(): Int {
        // The view type is the class hash, so every BasicMiniatureItem shares one type.
        return BasicMiniatureItem::class.hashCode()
    }

    override fun r(): Int {
        return ResourceIdsOne.basicMiniatureLayout
    }

    override fun s(v: View): BasicMiniatureHolder {
        return BasicMiniatureHolder(v)
    }

    class BasicMiniatureHolder(view: View) : b_2.c<BasicMiniatureItem>(view) {
        private val imageView: ImageView = view.findViewById(ViewIds.image)
        private val selectionView: View = view.findViewById(ViewIds.selection)

        override fun d(item: BasicMiniatureItem, payloads: List<Any>) {
            // Only a bind without payloads loads the image; a payload bind just refreshes the
            // selection view. A null model leaves the recycled image in place.
            if (payloads.isEmpty()) {
                item.miniature.getModel()?.let { GlideImageLoader.loadWithView(it, imageView) }
            }

            selectionView.visibility = if (item.l()) View.VISIBLE else View.GONE
        }

        override fun i(item: BasicMiniatureItem) {
            // ignore
        }
    }
}
