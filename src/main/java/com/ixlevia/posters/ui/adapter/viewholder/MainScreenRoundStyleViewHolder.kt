/*
 * Binds one style pack to a preview tile whose size is fixed along one axis. A nonzero height
 * fixes the height and lets the width wrap; otherwise the width is fixed and the height wraps. The
 * holder is its own click listener. While the overlay and the more button are both shown, a tap
 * goes to onMoreClickListener; otherwise it goes to onStyleClickListener. bind sets the view id,
 * the lock badge, the optional debug id label and the preview image.
 */
package com.ixlevia.posters.ui.adapter.viewholder

import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.photostudio.utils.DebugFlags
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.ThumbnailConfig
import com.ixlevia.posters.utils.loadStylePreview

import app.context.StudioLib as AppContextHolder

class MainScreenRoundStyleViewHolder(
    private val view: View,
    height: Int = 0,
    width: Int = 0,
    private val onStyleClickListener: View.OnClickListener?,
    onLongClickListener: View.OnLongClickListener?,
    private val onMoreClickListener: View.OnClickListener? = null
) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private val overlayView = view.findViewById<View>(R.id.overlay_view)
    private val moreView = view.findViewById<View>(R.id.more_btn)
    private val lockView = view.findViewById<View>(R.id.lock_view)
    private val checkView = view.findViewById<View>(R.id.check_view)
    private val styleIdView = view.findViewById<TextView>(R.id.style_id)

    init {
        // For example, height 0 with width 300 gives a tile 300 px wide with wrapped height. Any
        // nonzero height takes precedence, and width is then ignored.
        if (height == 0) {
            view.layoutParams.width = width
            view.layoutParams.height = WRAP_CONTENT
        } else {
            view.layoutParams.width = WRAP_CONTENT
            view.layoutParams.height = height
        }
        view.setOnClickListener(this)
        view.setOnLongClickListener(onLongClickListener)
    }

    private fun loadPreview(pack: AppPackage, lang: String) {
        // An unavailable language falls back to an empty language string for the preview URL.
        val l = if (App.getPackageRepository().isPackageLanguageAvailable(pack.id, lang)) lang else ""
        loadStylePreview(view.findViewById<ImageView>(R.id.style_preview), AppContextHolder.getApiClient().getPreviewUrl(pack, l),
            R.drawable.ic_ps_placeholder, ThumbnailConfig.isRound(pack.id), false, true) { _, _ -> }
    }

    /**
     * The overlay and the more button are toggled together. isOverlayVisible requires both to be
     * visible, and onClick relies on that check.
     */
    fun setOverlayVisible(visible: Boolean) {
        overlayView.visibility = if (visible) View.VISIBLE else View.GONE
        moreView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun isOverlayVisible(): Boolean = overlayView.visibility == View.VISIBLE && moreView.visibility == View.VISIBLE

    fun bind(pack: AppPackage, lang: String) {
        // The view id becomes the pack id, so listeners can tell which pack was tapped from the
        // view they receive.
        view.id = pack.id
        updateLocked(pack)
        if (DebugFlags.showIds) {
            styleIdView.visibility = View.VISIBLE
            styleIdView.text = pack.id.toString()
        }
        loadPreview(pack, lang)
    }

    fun setViewTag(key: Int, value: String) {
        view.setTag(key, value)
    }

    fun updateLocked(pack: AppPackage) {
        lockView.visibility = if (pack.isLocked) View.VISIBLE else View.GONE
    }

    /**
     * Checking shrinks the tile to 95% and shows the check. Unchecking undoes this only if the
     * scale is not already 1.
     */
    fun setChecked(checked: Boolean) {
        if (checked) {
            view.scaleX = 0.95f
            view.scaleY = 0.95f
            checkView.visibility = View.VISIBLE
        } else if (view.scaleX != 1f){
            view.scaleX = 1f
            view.scaleY = 1f
            checkView.visibility = View.GONE
        }
    }

    /**
     * The clicked view is passed through to whichever listener is chosen. A null listener makes
     * the tap do nothing.
     */
    override fun onClick(view: View?) {
        if (isOverlayVisible()) {
            onMoreClickListener?.onClick(view)
        } else {
            onStyleClickListener?.onClick(view)
        }
    }
}
