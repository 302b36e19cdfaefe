/*
 * List item for a Miniature that loads its model image through GlideImageLoader into a square cell
 * sized by StickerBitmapLoader. Each bind draws the selection border from the item's selection
 * state. It shows a favorite mark when the miniature's pack is among the ordered ids the packs
 * store returns for -1. Payload binds skip the image and toggle the multi-selection mark once per
 * matching payload.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.image.loaders.StickerBitmapLoader
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.ixlevia.posters.R

class MiniatureItem(miniature: Miniature) :
    AbstractMiniatureItem<MiniatureItem.MiniatureViewHolder>(miniature) {

    /**
     * The view type comes from the class hash, so all MiniatureItem rows share holders regardless
     * of content.
     */
    override val type: Int get() =
        MiniatureItem::class.hashCode()

    override val layoutRes: Int get() = R.layout.miniatureItem

    override fun getViewHolder(v: View): MiniatureViewHolder {
        // Every holder is forced to a square of the loader's size, replacing the layout params
        // from inflation.
        val size = StickerBitmapLoader.getInstance().size
        v.layoutParams = RecyclerView.LayoutParams(size, size)
        return MiniatureViewHolder(v)
    }

    class MiniatureViewHolder(v : View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<MiniatureItem>(v) {
        private val icon = v.findViewById<ImageView>(R.id.image)
        private val selectedBorder = v.findViewById<View>(R.id.selection)
        private val multiSelection = v.findViewById<View>(R.id.multiSelectionMark)
        private val favoriteMark = v.findViewById<View>(R.id.favoriteMark)

        override fun bindView(item: MiniatureItem, payloads: List<Any>) {
            // The image reloads only on a full bind. Payload binds update the marks only, and a
            // null model clears the image instead of loading.
            if (payloads.isEmpty()) {
                val model = item.miniature.model
                if (model != null) {
                    GlideImageLoader.load(model, icon.context.applicationContext, icon)
                } else {
                    icon.setImageDrawable(null)
                }
            }
            selectedBorder.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            // Queries the packs store on every bind, payload binds included.
            favoriteMark.visibility = if (StudioLib.getPacksStore().getOrderedIds(-1).contains(item.miniature.pack)) View.VISIBLE else View.GONE

            payloads.forEach { payload ->
                // Each multi-selection payload toggles the selection mark
                if (payload == "MULTI_SELECTION_PAYLOAD") {
                    // The mark flips rather than being set, so two such payloads in one bind leave
                    // it unchanged, and a full bind leaves it as it was.
                    multiSelection.visibility = if (multiSelection.visibility == View.VISIBLE) View.GONE  else View.VISIBLE
                }
            }
        }

        override fun unbindView(item: MiniatureItem) {
        }
    }
}
