/*
 * Shows a miniature's image in a list cell with a background drawable and a selection overlay. The
 * holder loads the image on full binds and refreshes only the overlay on payload binds.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter

class BackgroundMiniatureItem(miniature: Miniature) :
    AbstractMiniatureItem<BackgroundMiniatureItem.BackgroundMiniatureHolder>(miniature) {
    override val type: Int get() {
        // The class's hash serves as the view type, so holders are recycled only among items of
        // this class.
        return BackgroundMiniatureItem::class.hashCode()
    }

    override val layoutRes: Int get() {
        return R.layout.backgroundMiniatureLayout
    }

    override fun getViewHolder(v: View): BackgroundMiniatureHolder {
        // The background is set once, when the holder is created, and not again on each bind.
        v.setBackgroundResource(R.drawable.miniatureBackground)
        return BackgroundMiniatureHolder(v)
    }

    class BackgroundMiniatureHolder(view: View) : FastAdapter.ViewHolder<BackgroundMiniatureItem>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image)
        private val selectionView: View = view.findViewById(R.id.selection)

        override fun bindView(item: BackgroundMiniatureItem, payloads: List<Any>) {
            if (payloads.isEmpty()) {
                // With a null model nothing is loaded, and the image view keeps whatever it last
                // showed.
                item.miniature.getModel()?.let { GlideImageLoader.loadWithView(it, imageView) }
            }

            selectionView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: BackgroundMiniatureItem) {
            // ignore
        }
    }
}
