/*
 * Binds one style package into a StyleListItemView: its view id, lock state, favorite badge, a
 * pack-id label in the pro version, and the preview image. A size map shared by all instances can
 * supply a width and height per packId, and that aspect ratio is applied before the preview loads.
 * bindStyle is open, so subclasses can change how the preview is bound while bind keeps the other
 * steps. applySelectionScale shrinks the view and shows a check mark.
 */
package app.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.ui.view.StyleListItemView
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.loadImageDimensions
import app.context.StudioLib

open class StyleViewHolder2(
    private val styleView: StyleListItemView, onStyleClickListener: View.OnClickListener?,
    onLongClickListener: View.OnLongClickListener?
) : RecyclerView.ViewHolder(styleView) {

    private var isSelected = false

    init {
        styleView.setOnClickListener(onStyleClickListener)
        styleView.setOnLongClickListener(onLongClickListener)
    }

    companion object {
        /**
         * Shared by every holder and keyed by packId to a width and height pair. getStyleSizes
         * returns the same map, not a copy.
         */
        private val styleSizes = mutableMapOf<Int, Pair<Int, Int>>()

        fun getStyleSizes(): MutableMap<Int, Pair<Int, Int>> = styleSizes
    }

    private fun applySize(width: Int, height: Int) {
        styleView.applyAspectRatio(width, height)
        styleView.requestLayout()
    }

    open fun bindStyle(pack: AppPackage, lang: String) {
        // A cached size gives the cell its proportions before the image arrives. The load callback
        // here ignores the dimensions, so this class never fills the map itself.
        styleSizes[pack.packId]?.let {
            applySize(it.first, it.second)
        }
        // The requested language is used only if the registry lists this pack in it; otherwise an
        // empty language is passed to the folder lookup.
        val localeLang = if (App.categoryRegistry.isAvailable(pack.packId, lang)) lang else ""
        styleView.stylePreview.loadImageDimensions(
            StudioLib.getApiClient().getFolderPath(pack, localeLang),
            R.drawable.ic_ps_placeholder,
            PosterPackManager.isBizStyleId(pack.packId),
        ) { _, _ -> }
    }

    fun bind(pack: AppPackage, lang: String) {
        // The view id becomes the packId, so the shared click listeners can read which pack was
        // tapped from the view they receive.
        styleView.id = pack.packId
        bindLocked(pack)
        setFavorite(App.getFavoritesStore().getFlag(pack.packId))
        if (AppConstants.isProVersion) {
            styleView.getStyleId().visibility = View.VISIBLE
            styleView.getStyleId().text = pack.packId.toString()
        }
        bindStyle(pack, lang)
    }

    fun setSelected(isSelected: Boolean) {
        styleView.setSelectionVisible(isSelected)
    }

    fun setFavorite(isFavorite: Boolean) {
        styleView.setFavoriteVisible(isFavorite)
    }

    fun bindLocked(pack: AppPackage) {
        styleView.setLocked(pack.isLocked)
    }

    fun applySelectionScale(select: Boolean) {
        if (select) {
            styleView.scaleX = 0.95F
            styleView.scaleY = 0.95F
            styleView.setCheckViewVisible(true)
        } else if (styleView.scaleX != 1F) {
            styleView.scaleX = 1F
            styleView.scaleY = 1F
            styleView.setCheckViewVisible(false)
        }
    }
}
