/*
 * Displays one style pack as a grid cell. The constructor sizes the cell along one axis and routes
 * taps through onClick. bind fills the lock, favorite, optional id label and preview image from
 * the pack, and the caller toggles the more overlay and the selection look separately. onClick
 * reads the overlay state at tap time, so setMoreVisible decides which listener gets each click.
 */
package app.holders

import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.FlagStore
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.loadImageDimensions

/**
 * ViewHolder for style items
 *
 */
internal class StyleGridViewHolder(
    view: View,
    height: Int = 0,
    width: Int = 0,
    private val styleClickListener: View.OnClickListener?,
    onLongClickListener: View.OnLongClickListener?,
    private val moreClickListener: View.OnClickListener? = null
) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val rootView = view
    private val overlayView: View = view.findViewById(R.id.overlay_view)
    private val moreButton: View = view.findViewById(R.id.more_btn)
    private val lockView: View = view.findViewById(R.id.lock_view)
    private val checkView: View = view.findViewById(R.id.check_view)
    private val favoriteIcon: View = view.findViewById(R.id.favorite_icon)
    private val styleIdView: TextView = view.findViewById(R.id.style_id)

    init {
        // A zero height means the width is fixed. For example, height 0 and width 300 give a
        // 300-wide cell whose height wraps its content; any other height is fixed and the width
        // wraps.
        if (height == 0) {
            rootView.layoutParams.width = width
            rootView.layoutParams.height = WRAP_CONTENT
        } else {
            rootView.layoutParams.height = height
            rootView.layoutParams.width = WRAP_CONTENT
        }

        rootView.setOnClickListener(this)
        rootView.setOnLongClickListener(onLongClickListener)
    }

    private fun loadStylePreview(pack: AppPackage, lang: String) {
        // Uses the requested language only if the registry reports it for this pack; otherwise it
        // passes an empty string to getFolderPath.
        val loadLang = if (App.categoryRegistry.isAvailable(pack.packId, lang)) lang else ""

        rootView.findViewById<ImageView>(R.id.style_preview).loadImageDimensions(
            StudioLib.getApiClient().getFolderPath(pack, loadLang),
            R.drawable.ic_ps_placeholder
        ) { _, _ -> }
    }

    fun setMoreVisible(addMore: Boolean) {
        overlayView.isVisible = addMore
        moreButton.isVisible = addMore
    }

    /**
     * True only when both the overlay and the more button are visible.
     */
    fun isOverlayVisible(): Boolean = overlayView.isVisible && moreButton.isVisible

    fun bind(pack: AppPackage, lang: String) {
        // The pack id is stored as the view id, and the shared click listeners receive this view
        // as v.
        rootView.id = pack.packId
        updateLock(pack)
        setFavorite(App.getFavoritesStore().getFlag(pack.packId))

        // Set id view
        if (AppConstants.isProVersion) {
            // The id label is only switched on here; bind never hides it.
            styleIdView.isVisible = true
            styleIdView.text = pack.packId.toString()
        }

        loadStylePreview(pack, lang)
    }
    fun setTag(key: Int, tag: String) = rootView.setTag(key, tag)

    fun setFavorite(isFavorite: Boolean) {
        favoriteIcon.isVisible = isFavorite
    }
    fun updateLock(pack: AppPackage) {
        lockView.isVisible = pack.isLocked
    }

    fun setSelectedAppearance(wasSelected: Boolean) {
        // Selected cells shrink to 95% and show the check mark. Deselecting only acts while the
        // cell is still scaled, so an unscaled cell keeps its check view unchanged.
        if (wasSelected) {
            rootView.scaleX = 0.95f
            rootView.scaleY = 0.95f
            checkView.isVisible = true
        } else if (rootView.scaleX != 1F) {
            rootView.scaleX = 1f
            rootView.scaleY = 1f
            checkView.isVisible = false
        }
    }

    override fun onClick(v: View?) {
        if (isOverlayVisible()) {
            moreClickListener?.onClick(v)
        } else {
            styleClickListener?.onClick(v)
        }
    }
}
