package app.miniature

import android.view.View
import android.widget.ImageView
import com.ixlevia.posters.R.layout as ResourceIdsOne
import com.ixlevia.posters.R.id as ViewIds
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader

/**
 * Like MiniatureItem, but keeps the layout's size and has no favourite or multi-selection marks.
 */
class SimpleMiniatureItem(miniature: Miniature) :
    AbstractMiniatureItem<SimpleMiniatureItem.SimpleMiniatureViewHolder>(miniature) {

    override fun getType(): Int =
        SimpleMiniatureItem::class.hashCode()

    override fun r(): Int = ResourceIdsOne.simpleMiniatureItem

    override fun s(v: View): SimpleMiniatureViewHolder {
        return SimpleMiniatureViewHolder(v)
    }

    class SimpleMiniatureViewHolder(v : View) : vi.b_2.c<SimpleMiniatureItem>(v) {
        private val icon = v.findViewById<ImageView>(ViewIds.image)
        private val selectedBorder = v.findViewById<View>(ViewIds.selection)

        override fun d(item: SimpleMiniatureItem, payloads: List<Any?>) {
            // Loads only on a full bind with a non-null model. Payload binds refresh just the
            // border.
            if (payloads.isEmpty()) item.miniature.model?.let { GlideImageLoader.loadWithView(it, icon) }
            selectedBorder.visibility = if (item.l()) View.VISIBLE else View.GONE
        }

        override fun i(item: SimpleMiniatureItem) {
        }
    }
}
