package app.miniature

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.GradientManager
import vi.b_2

class PackMiniatureItem(
    miniature: Miniature,
    private val itemSize: Int
) : AbstractMiniatureItem<PackMiniatureItem.ViewHolder>(miniature) {
    
    override val type: Int
        get() = PackMiniatureItem::class.hashCode()
    
    /**
     * This reuses the settings miniature layout, which must provide the thumbnail and visibility
     * views.
     */
    override fun r(): Int = R.layout.item_settings_miniature
    
    override fun s(v: View): ViewHolder {
        // Every pack miniature is a square of itemSize on both sides.
        v.layoutParams = RecyclerView.LayoutParams(itemSize, itemSize)
        return ViewHolder(v)
    }
    
    class ViewHolder(v: View) : b_2.c<PackMiniatureItem>(v) {
        
        private val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val selectionView: View = v.findViewById(R.id.visibility)

        override fun d(item: PackMiniatureItem, payloads: List<Any>) {
            if (payloads.isEmpty()) {
                // The image is a local resource chosen by miniature id, set only on a full rebind.
                thumbnail.setImageResource(GradientManager.getTypeNameResId(item.miniature.id))
            }
            selectionView.visibility = if (item.l()) View.VISIBLE else View.GONE
        }
        
        override fun i(item: PackMiniatureItem) {}
    }
}
