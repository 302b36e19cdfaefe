/*
 * Shows a square tile whose image is a drawable resource looked up from the miniature's id, with a
 * selection view that follows isSelected.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.GradientManager
import com.mikepenz.fastadapter.FastAdapter

class PackMiniatureItem(
    miniature: Miniature,
    private val itemSize: Int
) : AbstractMiniatureItem<PackMiniatureItem.ViewHolder>(miniature) {
    
    override val type: Int
        get() = PackMiniatureItem::class.hashCode()
    
    override val layoutRes: Int get() = R.layout.item_settings_miniature
    
    override fun getViewHolder(v: View): ViewHolder {
        // The tile is itemSize pixels on each side, fixed when the holder is created.
        v.layoutParams = RecyclerView.LayoutParams(itemSize, itemSize)
        return ViewHolder(v)
    }
    
    class ViewHolder(v: View) : FastAdapter.ViewHolder<PackMiniatureItem>(v) {
        
        private val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val selectionView: View = v.findViewById(R.id.visibility)

        override fun bindView(item: PackMiniatureItem, payloads: List<Any>) {
            // The resource is set only on a full bind. Payload-driven rebinds, such as a selection
            // change, update only the selection view.
            if (payloads.isEmpty()) {
                thumbnail.setImageResource(GradientManager.getTypeNameResId(item.miniature.id))
            }
            selectionView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }
        
        override fun unbindView(item: PackMiniatureItem) {}
    }
}
