/*
 * Shows a miniature's model as a thumbnail, optionally resized to a square, with one overlay view
 * whose background marks either settings or selection.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.mikepenz.fastadapter.FastAdapter

class SettingsMiniatureItem(
    miniature: Miniature,
    private val itemSize: Int = 0,
    private val drawSettingsOverlay: Boolean = false
) : AbstractMiniatureItem<SettingsMiniatureItem.ViewHolder>(miniature) {

    override val type: Int
        get() = SettingsMiniatureItem::class.hashCode()

    override val layoutRes: Int get() = R.layout.item_settings_miniature

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v).apply {
            // The view must already carry RecyclerView.LayoutParams here, or the cast throws. With
            // the default itemSize of 0, the layout's own size is kept.
            itemView.layoutParams = (itemView.layoutParams as RecyclerView.LayoutParams).apply {
                // Only a positive size overrides the layout's own dimensions
                itemSize.takeIf { it > 0 }?.let {
                    height = it
                    width = it
                }
            }
        }
    }

    class ViewHolder(v: View) : FastAdapter.ViewHolder<SettingsMiniatureItem>(v) {
        private val thumbnail: ImageView = v.findViewById(R.id.thumbnail)
        private val settingsOverlay: View = v.findViewById(R.id.visibility)

        override fun bindView(item: SettingsMiniatureItem, payloads: List<Any>) {
            // The image loads only on a full bind with no payloads, so selection updates do not
            // reload it. A null model leaves the thumbnail untouched.
            if (payloads.isEmpty()) {
                item.miniature.model?.let { GlideImageLoader.loadWithView(it, thumbnail) }
            }
            // drawSettingsOverlay only swaps the background; the overlay is still shown only while
            // the item is selected.
            settingsOverlay.setBackgroundResource(
                if (item.drawSettingsOverlay) R.drawable.settings_overlay_background else R.drawable.selection_background
            )

            settingsOverlay.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: SettingsMiniatureItem) {}
    }
}
