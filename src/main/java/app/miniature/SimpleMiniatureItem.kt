/*
 * Lightweight Miniature item that loads the model image through GlideImageLoader.loadWithView and
 * shows a selection border. Unlike MiniatureItem it keeps the inflated layout size and has no
 * favorite or multi-selection marks.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.ixlevia.posters.R

class SimpleMiniatureItem(miniature: Miniature) :
    AbstractMiniatureItem<SimpleMiniatureItem.SimpleMiniatureViewHolder>(miniature) {

    override val type: Int get() =
        SimpleMiniatureItem::class.hashCode()

    override val layoutRes: Int get() = R.layout.simpleMiniatureItem

    override fun getViewHolder(v: View): SimpleMiniatureViewHolder {
        return SimpleMiniatureViewHolder(v)
    }

    class SimpleMiniatureViewHolder(v : View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<SimpleMiniatureItem>(v) {
        private val icon = v.findViewById<ImageView>(R.id.image)
        private val selectedBorder = v.findViewById<View>(R.id.selection)

        override fun bindView(item: SimpleMiniatureItem, payloads: List<Any>) {
            // Only a full bind with a non-null model loads an image. A null model leaves the
            // previous image in place, and payload binds update the border only.
            if (payloads.isEmpty()) item.miniature.model?.let { GlideImageLoader.loadWithView(it, icon) }
            selectedBorder.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: SimpleMiniatureItem) {
        }
    }
}
