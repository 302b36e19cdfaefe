/*
 * Wraps one StyleListItemView whose preview height is fixed to groupHeight at construction. bind
 * sets the view id to the pack id, shows the lock state, shows the id label when a debug flag is
 * on, and loads the preview. The preview uses the requested language only when the repository has
 * that language for the pack. The other methods forward checked, group and more states to the
 * view.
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

class FixedHeightMainScreenStyleViewHolder(
    private val styleView: StyleListItemView,
    private val groupHeight: Int,
    onStyleClickListener: View.OnClickListener?,
    onLongClickListener: View.OnLongClickListener?
) : RecyclerView.ViewHolder(styleView) {

    init {
        styleView.stylePreview.layoutParams.height = groupHeight
        styleView.setOnClickListener(onStyleClickListener)
        styleView.setOnLongClickListener(onLongClickListener)
    }

    private fun loadPreview(pack: AppPackage, lang: String) {
        // When the language is unavailable, an empty language string is passed to getPreviewUrl
        // instead.
        val l = if (App.getPackageRepository().isPackageLanguageAvailable(pack.id, lang)) lang else ""
        loadStylePreview(styleView.stylePreview, AppContextHolder.getApiClient().getPreviewUrl(pack, l),
            R.drawable.ic_ps_placeholder, ThumbnailConfig.isRound(pack.id), centerCrop = false) { _, _ -> }
    }

    fun setGroupVisible(visible: Boolean) {
        styleView.setGroupVisible(visible)
    }

    fun setStyleMore(more: Boolean) {
        styleView.setStyleMore(more)
    }

    fun bind(pack: AppPackage, lang: String) {
        styleView.id = pack.id
        updateLocked(pack)
        // The id label is only ever made visible here, never hidden again, so a recycled view
        // keeps showing it once it has been set.
        if (DebugFlags.showIds) {
            styleView.styleId.visibility = View.VISIBLE
            styleView.styleId.text = pack.id.toString()
        }
        loadPreview(pack, lang)
    }

    fun setViewTag(key: Int, value: String) {
        styleView.setTag(key, value)
    }

    fun setStyleChecked(checked: Boolean) {
        styleView.setStyleChecked(checked)
    }

    fun updateLocked(pack: AppPackage) {
        styleView.setLocked(pack.isLocked)
    }

    /**
     * Checking shrinks the view to 95%. Unchecking resets the scale and hides the check only when
     * the scale is not already 1, so repeated unchecks do nothing.
     */
    fun setChecked(checked: Boolean) {
        if (checked) {
            styleView.scaleX = 0.95f
            styleView.scaleY = 0.95f
            styleView.setCheckViewVisible(true)
        } else if (styleView.scaleX != 1f){
            styleView.scaleX = 1f
            styleView.scaleY = 1f
            styleView.setCheckViewVisible(false)
        }
    }
}
