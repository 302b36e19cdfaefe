/*
 * Plain miniature cell: a full bind loads the miniature's model into the image, and every bind,
 * payload or not, shows the selection view only while the item is selected.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter

class BasicMiniatureItem(miniature: Miniature) : AbstractMiniatureItem<BasicMiniatureItem.BasicMiniatureHolder>(miniature) {
    override val type: Int get() {
        // Each item class hashes to its own view type, so holders of different layouts are not
        // swapped.
        return BasicMiniatureItem::class.hashCode()
    }

    override val layoutRes: Int get() {
        return R.layout.basicMiniatureLayout
    }

    override fun getViewHolder(v: View): BasicMiniatureHolder {
        return BasicMiniatureHolder(v)
    }

    class BasicMiniatureHolder(view: View) : FastAdapter.ViewHolder<BasicMiniatureItem>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image)
        private val selectionView: View = view.findViewById(R.id.selection)

        override fun bindView(item: BasicMiniatureItem, payloads: List<Any>) {
            // Any payload skips the image load; only the selection view below is refreshed.
            if (payloads.isEmpty()) {
                item.miniature.getModel()?.let { GlideImageLoader.loadWithView(it, imageView) }
            }

            selectionView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: BasicMiniatureItem) {
            // ignore
        }
    }
}
