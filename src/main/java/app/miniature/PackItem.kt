/*
 * Renders a content pack as a tile with image, name, progress, lock, exclusion and selection
 * indicators. A full bind loads the image and sets the label from install and download state; a
 * payload bind reads DownloadEvent objects and updates only progress and label. The tint and
 * indicators at the end run on every bind.
 */
package app.miniature

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.posters.R
import model.ImageCacheKey
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.glide.ShimmerPlaceholders
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.visual.components.PackProgressView
import events.DownloadEvent
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

class PackItem(val pack: ContentItem<*>, private val itemSize: Int = 0) : AbstractItem<PackItem.PackItemHolder>() {
    /**
     * Mirrors the selection state: the isSelected setter writes it together with the base flag,
     * and the getter reads only this field.
     */
    private var selected = false

    /**
     * Equality looks only at the class and the wrapped pack; item size and selection are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PackItem

        if (pack != other.pack) return false

        return true
    }

    override val type: Int get() {
        return R.id.packItem
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + pack.hashCode()
        return result
    }

    override var isSelected: Boolean
        set(value) { super.isSelected = value; selected = value }
        get() {
        return selected
    }

    override val layoutRes: Int get() {
        return R.layout.packItemLayout
    }

    override fun getViewHolder(v: View): PackItemHolder {
        val holder = PackItemHolder(v)

        with(holder.itemView) {
            // The cast assumes the inflated view already carries RecyclerView layout params; any
            // other params type throws ClassCastException.
            val params = layoutParams as RecyclerView.LayoutParams
            // Example: an itemSize of 120 makes the tile 120 by 120, while the default 0 leaves
            // the inflated size unchanged.
            if (itemSize > 0) {
                params.width = itemSize
                params.height = itemSize
            }
            layoutParams = params
        }
        return holder
    }

    class PackItemHolder(view: View) : FastAdapter.ViewHolder<PackItem>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image)
        private val lockIcon: ImageView = view.findViewById(R.id.lockIcon)
        private val statusIcon: ImageView = view.findViewById(R.id.statusIcon)
        private val selectionFrame: View = view.findViewById(R.id.selection)
        private val nameText: TextView = view.findViewById(R.id.nameText)
        private val progressView: PackProgressView = view.findViewById(R.id.progressView)

        override fun bindView(item: PackItem, payloads: List<Any>) {
            val pack = item.pack

            if (payloads.isEmpty()) {
                // The cache key pairs the pack id with its store URI; disk caching is off, so only
                // Glide's memory cache can reuse the image.
                Glide.with(itemView)
                    .load(ImageCacheKey(pack.packId.toString(), StudioLib.getPacksStore().getPackUri(pack.packId).toString()))
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().placeholder(ShimmerPlaceholders.createDrawable()))
                    .into(imageView)

                // A full bind resets progress; later progress arrives only through payloads.
                progressView.setProgress(0)
                // An uninstalled pack shows the downloading label when the download facade reports
                // isPackDownloaded for its id, and the download label otherwise.
                nameText.setText(if (pack.isInstalled) pack.title else itemView.getResources()
                        .getString(if (PackDownloadFacade.getInstance().isPackDownloaded(pack.packId)) R.string.downloading else R.string.download))
            } else {
                for (payload in payloads) {
                    if (payload is DownloadEvent) {
                        // Only event types 2, 3 and 4 have an effect. Other types and
                        // non-DownloadEvent payloads are ignored, and when several payloads match,
                        // the last one wins.
                        when (payload.eventType) {
                            2 -> {
                                progressView.setProgress(payload.progress)
                                nameText.setText(nameText.getResources().getString(R.string.downloading))
                            }
                            3, 4 -> {
                                // Types 3 and 4 reset progress and restore the label without the
                                // facade check, so an uninstalled pack reads download.
                                progressView.setProgress(0)
                                nameText.setText(if (pack.isInstalled) pack.title else nameText.getResources()
                                    .getString(R.string.download))
                            }
                        }
                    }
                }
            }

            if (pack.isInstalled) {
                // Installed packs tint the progress background; the else branch clears the filter
                // so a recycled holder does not keep the tint.
                progressView.getBackground().setColorFilter(
                    PorterDuffColorFilter(
                        ContextCompat.getColor(progressView.getContext(), R.color.installedPack),
                        PorterDuff.Mode.SRC_ATOP
                    )
                )
            } else {
                progressView.getBackground().clearColorFilter()
            }

            lockIcon.setVisibility(if (pack.isLocked) View.VISIBLE else View.GONE)
            // The frame follows the view's own selected state, not item.isSelected.
            selectionFrame.setVisibility(if (itemView.isSelected) View.VISIBLE else View.GONE)
            statusIcon.setVisibility(
                if (StudioLib.getPacksStore().isExcluded(pack.packId)) View.VISIBLE else View.GONE)
        }

        override fun unbindView(item: PackItem) {
        }
    }
}
