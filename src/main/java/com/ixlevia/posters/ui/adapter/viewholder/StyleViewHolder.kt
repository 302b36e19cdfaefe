/*
 * Binds an AppPackage to a StyleListItemView row in a RecyclerView list. bind sets the view id and
 * lock state, can show the pack id when a debug flag is on, and then loads the preview image.
 * Click and long-click listeners are attached once, when the holder is created. Preview sizes come
 * from a map in the companion object that all holders share, keyed by pack id.
 */
package com.ixlevia.posters.ui.adapter.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.DebugFlags
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.view.StyleListItemView
import com.ixlevia.posters.utils.ThumbnailConfig
import com.ixlevia.posters.utils.loadStylePreview
import app.context.StudioLib as AppContextHolder

open class StyleViewHolder(
    private val styleView: StyleListItemView,
    onStyleClickListener: View.OnClickListener?,
    onLongClickListener: View.OnLongClickListener?
) : RecyclerView.ViewHolder(styleView) {

    private var cacheEnabled = false

    init {
        styleView.setOnClickListener(onStyleClickListener)
        styleView.setOnLongClickListener(onLongClickListener)
    }

    private fun applySize(width: Int, height: Int) {
        styleView.setSize(width, height)
        styleView.requestLayout()
    }

    open fun bindPreview(pack: AppPackage, lang: String) {
        // Only packs with a recorded size resize the view; otherwise a recycled view keeps the
        // size set by its previous binding.
        styleSizes[pack.id]?.let { size ->
            applySize(size.component1(), size.component2())
        }

        // Fall back to the default preview when no localized one exists for this language
        val language = if (App.getPackageRepository().hasLocalizedPreview(pack.id, lang)) lang else ""
        // The completion callback ignores both of its arguments, so a failed load leaves the
        // placeholder drawable in place.
        loadStylePreview(
            styleView.stylePreview,
            AppContextHolder.getApiClient().getPreviewUrl(pack, language),
            R.drawable.ic_ps_placeholder,
            ThumbnailConfig.getSignature(pack.id),
            false,
            cacheEnabled
        ) { _, _ -> }
    }

    fun bind(pack: AppPackage, lang: String) {
        styleView.id = pack.id
        applyLock(pack)

        if (DebugFlags.showStyleId) {
            styleView.styleId.visibility = View.VISIBLE
            styleView.styleId.text = pack.id.toString()
        }

        // bindPreview is open, so a subclass can change how previews load while bind still sets
        // the id and lock state.
        bindPreview(pack, lang)
    }

    fun setHighlighted(highlighted: Boolean) {
        styleView.setHighlighted(highlighted)
    }

    fun applyLock(pack: AppPackage) {
        styleView.locked = pack.locked
    }

    /**
     * Selecting shrinks the view to 95% and shows the check mark. Deselecting only resets them
     * when the scale is not already 1.0, so an unselected view is left alone.
     */
    fun setSelectedState(selected: Boolean) = with(styleView) {
        if (selected) {
            scaleX = 0.95f
            scaleY = 0.95f
            checkViewVisible = true
        } else if (scaleX != 1.0f) {
            scaleX = 1.0f
            scaleY = 1.0f
            checkViewVisible = false
        }
    }

    companion object {
        // Preview sizes keyed by pack id
        private val styleSizes = mutableMapOf<Int, Pair<Int, Int>>()

        /**
         * Returns the live mutable map, so entries written by callers apply to every holder that
         * binds that pack id.
         */
        fun getStyleSizes() = styleSizes
    }
}
