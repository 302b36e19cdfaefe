/*
 * Shows a miniature's model as a square thumbnail of a fixed pixel size, loaded through the
 * Glide-based loader, with an overlay that marks selection.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.mikepenz.fastadapter.FastAdapter

class GradientMiniatureItem(
    miniature: Miniature,
    private val itemSize: Int
) : AbstractMiniatureItem<GradientMiniatureItem.ViewHolder>(miniature) {
    
    override val type: Int
        get() = GradientMiniatureItem::class.hashCode()
    
    override val layoutRes: Int get() = R.layout.square_miniature
    
    override fun getViewHolder(v: View): ViewHolder {
        // Width and height both equal itemSize and are set once, when the holder is created.
        v.layoutParams = RecyclerView.LayoutParams(itemSize, itemSize)
        return ViewHolder(v)
    }
    
    class ViewHolder(v: View) : FastAdapter.ViewHolder<GradientMiniatureItem>(v) {
        
        private val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val selectionView: View = v.findViewById(R.id.visibility)
        private val selectedOverlay: View = v.findViewById(R.id.selected_overlay)
        
        override fun bindView(item: GradientMiniatureItem, payloads: List<Any>) {
            // A non-empty payload list means a partial rebind, so the image loads only on a full
            // bind and a selection change does not reload it. A null model skips loading.
            if (payloads.isEmpty()) {
                item.miniature.model?.let { GlideImageLoader.loadWithView(it, thumbnail) }
            }
            // selectedOverlay's visibility follows isSelected.
            selectedOverlay.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }
        
        override fun unbindView(item: GradientMiniatureItem) {}
    }
}
