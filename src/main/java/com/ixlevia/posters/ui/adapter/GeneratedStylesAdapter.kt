/*
 * Shows square style previews, where a null entry is a placeholder that shows a progress bar.
 * addPlaceholders prepends stylesAmount nulls. fillPlaceholder then, one call at a time, replaces
 * the first null with a loaded package or removes it. A filled entry loads its preview from a URL
 * resolved by the API client, using the locale folder when the localized styles store has that
 * style. Clicks pass the entry, which may be null, to StyleSelectionListener.
 */
package com.ixlevia.posters.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.PackageItem
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.ThumbnailConfig
import com.ixlevia.posters.utils.LocaleProvider
import com.ixlevia.posters.utils.loadStylePreview
import app.context.StudioLib as AppContextHolder

class GeneratedStylesAdapter(
    private val stylesAmount: Int,
    private val holderWidth: Int,
    private val listener: StyleSelectionListener
) : RecyclerView.Adapter<GeneratedStylesAdapter.PreviewHolder>() {
    private val styles = mutableListOf<AppPackage?>()
    /**
     * The language is read once at construction and is used for every preview URL.
     */
    private val lang = LocaleProvider.getLocale().language

    override fun getItemCount(): Int = styles.size

    fun addPlaceholders() {
        // Each null is inserted at index 0, so all placeholders sit before any styles already
        // present.
        repeat(stylesAmount) {
            styles.add(0, null)
        }
        notifyDataSetChanged()
    }

    /**
     * Returns true once no null placeholder remains, which includes an empty list.
     */
    fun hasNoStyles() = !styles.any { it == null }

    override fun onBindViewHolder(holder: PreviewHolder, position: Int) {
        holder.progressBar.isVisible = styles[position] == null
        if (styles[position] != null) {
            // The locale folder is used only when the localized store lists this style id for the
            // current language. Otherwise an empty folder string is passed.
            val previewUrlFolder = if (App.getLocalizedStylesStore().containsStyle(styles[position]!!.id, lang)) {
                lang
            } else ""
            val previewImage = holder.preview
            val store = AppContextHolder.getApiClient()
            val url = store.resolveUrl(styles[position]!! as PackageItem, previewUrlFolder)

            previewImage.loadStylePreview(
                url = url,
                placeholderRes = R.drawable.ic_ps_placeholder,
                round = ThumbnailConfig.isRoundThumbnail(styles[position]!!.id),
                withListeners = false
            ) { _, _ -> }
        } else {
            holder.preview.setImageBitmap(null)
        }
        // The position is read at click time, so removals after binding still select the right
        // entry. NO_POSITION clicks are ignored.
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) listener.styleSelected(styles[pos])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.generated_style_holder_layout, parent, false).apply {
                // Every holder is a holderWidth square.
                layoutParams.width = holderWidth
                layoutParams.height = holderWidth
            }
        return PreviewHolder(view)
    }

    /**
     * Example: with three placeholders at 0 to 2, a package fills index 0 and that row is
     * refreshed. A null instead removes index 0, shifting the other two up. With no placeholder
     * left, the call does nothing.
     */
    fun fillPlaceholder(ap: AppPackage?) {
        val placeholderIndex = styles.indexOfFirst { it == null }
        if (placeholderIndex >= 0) {
            if (ap == null) {
                styles.removeAt(placeholderIndex)
                notifyItemRemoved(placeholderIndex)
            } else {
                styles[placeholderIndex] = ap
                notifyItemChanged(placeholderIndex)
            }
        }
    }

    inner class PreviewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val preview = itemView.findViewById<ImageView>(R.id.stylePreview)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
    }

    interface StyleSelectionListener {
        fun styleSelected(style: AppPackage?)
    }
}
