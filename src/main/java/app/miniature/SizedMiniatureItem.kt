/*
 * Miniature cell with an optional fixed square size. The size is set once, when the holder is
 * created; binding then loads the model image on full binds and updates the selection view on
 * every bind.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter

class SizedMiniatureItem(miniature: Miniature, private val itemSize: Int = 0) :
    AbstractMiniatureItem<SizedMiniatureItem.SizedMiniatureHolder>(miniature) {

    override val type: Int get() {
        // A resource id serves as the view type, so all sized items share holders whatever their
        // itemSize.
        return R.id.sizedMiniatureItem
    }

    override val layoutRes: Int get() {
        return R.layout.sizedMiniatureLayout
    }

    override fun getViewHolder(v: View): SizedMiniatureHolder {
        val holder = SizedMiniatureHolder(v)

        with(holder.itemView) {
            val params = layoutParams as RecyclerView.LayoutParams
            // Example: an itemSize of 96 gives a 96 by 96 cell, while 0 or less keeps the size
            // from the inflated layout.
            if (itemSize > 0) {
                params.width = itemSize
                params.height = itemSize
            }
            layoutParams = params
        }
        return holder
    }

    class SizedMiniatureHolder(view: View) : FastAdapter.ViewHolder<SizedMiniatureItem>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image)
        private val selectionView: View = view.findViewById(R.id.selection)

        override fun bindView(item: SizedMiniatureItem, payloads: List<Any>) {
            if (payloads.isEmpty()) {
                // A null model loads nothing here.
                item.miniature.getModel()?.let { GlideImageLoader.loadWithView(it, imageView) }
            }

            selectionView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: SizedMiniatureItem) {

        }
    }
}
