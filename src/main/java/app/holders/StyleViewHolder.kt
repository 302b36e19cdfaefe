package app.holders

import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.view.StyleListItemView
import com.ixlevia.posters.utils.FlagStore
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.loadImageDimensions
import app.context.StudioLib

/**
 * ViewHolder for a style list item
 */
internal class StyleViewHolder(
    private val styleView: StyleListItemView,
    private val groupHeight: Int,
    onStyleClickListener: View.OnClickListener?,
    onLongClickListener: View.OnLongClickListener?
) : RecyclerView.ViewHolder(styleView) {
    /**
     * The preview height is fixed once per holder, so every reuse keeps groupHeight.
     */
    init {
        styleView.stylePreview.layoutParams.height = groupHeight
        styleView.setOnClickListener(onStyleClickListener)
        styleView.setOnLongClickListener(onLongClickListener)
    }

    private fun loadStylePreview(pack: AppPackage, lang: String) {
        // lang is used only when the pack is recorded as localized for it. Otherwise an empty
        // language is passed to getPreviewUrl.
        val loadLang = if (App.categoryRegistry.isAvailable(pack.packId, lang)) lang else ""

        // The completion callback is intentionally ignored. The call only loads the preview into
        // the view.
        styleView.stylePreview.loadImageDimensions(
            url = StudioLib.getApiClient().getFolderPath(pack, loadLang),
            placeholder = R.drawable.ic_ps_placeholder
        ) { _, _ -> }
    }

    /**
     * Updates the group visibility of the view
     *
     * @param isVisible whether the group is visible
     */
    fun setGroupVisible(isVisible: Boolean) = styleView.setGroupVisible(isVisible)

    /**
     * Updates the view so "more" is added to group
     *
     * @param addMore whether to add "more" to group
     */
    fun setStyleMore(addMore: Boolean) = styleView.setStyleMore(addMore)

    fun bind(pack: AppPackage, lang: String) {
        styleView.id = pack.packId
        updateLock(pack)
        setFavorite(App.getFavoritesStore().getFlag(pack.packId))

        // Set id view
        if (AppConstants.isProVersion) {
            styleView.getStyleId().isVisible = true
            styleView.getStyleId().text = pack.packId.toString()
        }

        loadStylePreview(pack, lang)
    }
    fun setTag(key: Int, tag: String) = styleView.setTag(key, tag)

    /**
     * Updates the view so selection is shown/hidden
     *
     * @param isSelected whether the view should be selected or not
     */
    fun setSelected(isSelected: Boolean) {
        styleView.setSelectionVisible(isSelected)
    }
    fun setFavorite(isFavorite: Boolean) {
        styleView.setFavoriteVisible(isFavorite)
    }
    fun updateLock(pack: AppPackage) {
        styleView.setLocked(pack.isLocked)
    }

    /**
     * Selected items shrink to 95% and show the check mark. Deselection resets them only when the
     * scale differs from 1, so untouched views are left alone.
     */
    fun setSelectedAppearance(wasSelected: Boolean) {
        if (wasSelected) {
            styleView.scaleX = 0.95f
            styleView.scaleY = 0.95f
            styleView.setCheckViewVisible(true)
        } else if (styleView.scaleX != 1F) {
            styleView.scaleX = 1f
            styleView.scaleY = 1f
            styleView.setCheckViewVisible(false)
        }
    }
}
