/*
 * Shows a downloadable content pack as a grid cell with a preview, lock icon, progress view and
 * caption. A full bind (no payloads) loads the preview through Glide and sets the caption from the
 * pack's installed and downloading flags. A partial bind carries DownloadEvent payloads that
 * update only the progress and the caption. Every bind then retints the progress view's background
 * and refreshes the lock and selection overlays. Selection state is stored on the item in a
 * private field.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.LoadingImageBackground
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.visual.components.PackProgressView
import app.context.StudioLib
import events.DownloadEvent

class AddonAdapterItem(val pack: ContentItem<*>) : com.mikepenz.fastadapter.items.AbstractItem<AddonAdapterItem.AddonViewHolder>() {

    private var selected = false

    override val type: Int
        get() = R.id.item_addon

    override val layoutRes: Int get() {
        return R.layout.item_addon
    }

    override fun getViewHolder(v: View): AddonViewHolder {
        return AddonViewHolder(v)
    }

    override var isSelected: Boolean
        get() = selected
        set(value) {
            selected = value
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares classes exactly, so a subclass instance never equals an AddonAdapterItem;
        // otherwise two items match when their packs are equal.
        if (AddonAdapterItem::class.java != other?.javaClass) return false

        other as AddonAdapterItem

        return pack == other.pack
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + pack.hashCode()
        return result
    }

    class AddonViewHolder(view: View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<AddonAdapterItem>(view) {

        private val imageView = itemView.findViewById<ImageView>(R.id.image_view)
        private val lockImageView = itemView.findViewById<ImageView>(R.id.image_view_lock)
        private val selectionOverlay = itemView.findViewById<View>(R.id.selection_overlay)
        private val textView = itemView.findViewById<TextView>(R.id.text_view)
        private val progressView = itemView.findViewById<PackProgressView>(R.id.progress_view)
        /**
         * Built once per holder from the theme attribute and reused as the Glide placeholder on
         * each full bind.
         */
        private val placeholderDrawable = ColorDrawable(
            ResourceUtils.getThemeAttributeValue(itemView.context, R.attr.colorPrimaryLiteVariant)
        )

        override fun bindView(item: AddonAdapterItem, payloads: List<Any>) {
            val pack = item.pack
            // Empty payloads mean a full bind, which resets the image, the progress and the
            // caption.
            if (payloads.isEmpty()) {
                // RGB_565 stores 2 bytes per pixel rather than ARGB_8888's 4, and nothing loaded
                // from this URI is written to Glide's disk cache.
                Glide.with(itemView)
                    .load(StudioLib.getTaskQueue().getPackUri(pack.packId))
                    .apply(
                        RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .centerCrop()
                            .placeholder(placeholderDrawable)
                    )
                    .into(imageView)

                progressView.setProgress(0)

                // The installed check comes first, so an installed pack shows its title even if
                // isDownloading is also true.
                textView.text = when {
                    pack.isInstalled -> pack.title
                    pack.isDownloading -> textView.resources.getString(R.string.pack_downloading)
                    else -> textView.resources.getString(R.string.download)
                }
            } else {
                // Payloads that are not DownloadEvent are ignored, and so are event states other
                // than 2, 3 and 4; these leave the cell unchanged.
                for (o in payloads) {
                    if (o is DownloadEvent) {
                        when (o.state) {
                            // state 2 carries the download progress
                            2 -> {
                                progressView.setProgress(o.progress)
                                textView.text = textView.resources.getString(R.string.pack_downloading)
                            }
                            // States 3 and 4 clear the progress and choose the caption from
                            // isInstalled alone, so a pack that is not installed returns to the
                            // download label.
                            3, 4 -> {
                                progressView.setProgress(0)
                                textView.text = if (pack.isInstalled) pack.title else textView.resources.getString(R.string.download)
                            }
                        }
                    }
                }
            }

            if (pack.isInstalled) {
                // Cycles through the background palette by position; if ALL had four entries,
                // position 6 would pick index 2.
                val loadingBg = LoadingImageBackground.ALL[bindingAdapterPosition % LoadingImageBackground.ALL.size]
                val backgroundColor = ContextCompat.getColor(itemView.context, loadingBg.drawableId)
                // SRC_ATOP tints only the background's opaque pixels. For packs that are not
                // installed the filter is cleared, so a recycled holder does not keep an earlier
                // tint.
                progressView.background.setColorFilter(PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP))
            } else {
                progressView.background.clearColorFilter()
            }

            lockImageView.isVisible = pack.isLocked
            // The selected state is read from the item view, not from item.isSelected.
            selectionOverlay.isVisible = itemView.isSelected
        }

        override fun unbindView(item: AddonAdapterItem) {}
    }
}
