/*
 * Shows one style thumbnail as a card, with a preview, status icons and an overlay that setters
 * toggle. The init block inflates the layout, styles the card and looks up every child view, so
 * the setters only work once construction has finished. Setting the view's id also acts as binding
 * a style, because it decides whether the play icon shows. applyAspectRatio reshapes the preview
 * through a single reused ConstraintSet.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.utils.PackAvailability
import com.ixlevia.posters.utils.PosterPackManager
import java.util.Locale
import app.context.StudioLib

open class StyleListItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * Reused on each applyAspectRatio call instead of allocating a new set every time.
     */
    private val constraintSet = ConstraintSet()

    private lateinit var constraintLayout: ConstraintLayout
    lateinit var stylePreview: AppCompatImageView
    private lateinit var groupView: AppCompatImageView
    private lateinit var checkView: View
    private lateinit var playIconView: AppCompatImageView
    private lateinit var lockView: View
    private lateinit var overlayView: View
    private lateinit var moreButton: View
    private lateinit var styleIdView: TextView
    private lateinit var favoriteIcon: AppCompatImageView
    /**
     * Nullable because the lookup in init can find no view with this id in the inflated layout.
     */
    private var selectionView: View? = null


    init {
        // Inflation must come first, because the findViewById calls below need the children to
        // exist.
        inflateLayout()

        cardElevation = resources.getDimension(R.dimen.elevation)
        radius = resources.getDimension(R.dimen.miniature_corner_radius)
        foreground = ResourcesCompat.getDrawable(resources, R.drawable.buttons_background_ripple, context.theme)

        with(this) {
            playIconView = findViewById(R.id.play_icon)
            constraintLayout = findViewById(R.id.constraint_layout)
            stylePreview = findViewById(R.id.style_preview)
            groupView = findViewById(R.id.group_view)
            overlayView = findViewById(R.id.overlay_view)
            moreButton = findViewById(R.id.more_btn)
            checkView = findViewById(R.id.check_view)
            lockView = findViewById(R.id.lock_view)
            favoriteIcon = findViewById(R.id.favorite_icon)
            styleIdView = findViewById(R.id.style_id)
            selectionView = findViewById(R.id.selectionView)
        }
    }

    /**
     * Subclasses can inflate another layout, but it runs during init, before any subclass
     * properties are initialized.
     */
    open fun inflateLayout() {
        inflate(context, R.layout.view_style, this)
    }

    // Shows the play icon only for styles that contain video content.
    private fun updateVisibility(id: Int) {
        // For these ids the pack's Style is deep-copied and scanned for a video background or
        // file; a missing pack or non-Style content yields null, which hides the icon.
        val isVideo = if (PosterPackManager.isBizStyleId(id)) {
            val item = StudioLib.getPacksStore().getPack(id)
            (item?.content as? Style)?.deepCopy()?.pages?.any { page ->
                page.background?.isVideo == true || page.files.any { it.isVideo() }
            }
        } else {
            PackAvailability.isVideoOrPhotobookPack(id)
        }

        playIconView.visibility = if (isVideo == true) View.VISIBLE else View.GONE
    }

    fun applyAspectRatio(width: Int, height: Int) {
        // For example, 1080 and 1920 give "1080:1920"; the English locale keeps the digits ASCII,
        // as ConstraintLayout expects.
        val ratio = "%d:%d".format(Locale.ENGLISH, width, height)
        with(constraintSet) {
            // Cloning the current constraints first means that only the preview's ratio changes
            // when the set is applied.
            clone(constraintLayout)
            setDimensionRatio(stylePreview.id, ratio)
            applyTo(constraintLayout)
        }
    }

    fun setSelectionVisible(checked: Boolean) {
        selectionView?.let { it.visibility = if (checked) View.VISIBLE else View.GONE }
    }

    fun isStyleMoreVisible(): Boolean {
        // True only when both the overlay and the more button are shown together.
        return overlayView.isVisible && moreButton.isVisible
    }

    fun setStyleMore(value: Boolean) {
        overlayView.isVisible = value
        moreButton.isVisible = value
    }

    fun getStyleId(): TextView {
        return styleIdView
    }

    fun setFavoriteVisible(isVisible: Boolean) {
        favoriteIcon.isVisible = isVisible
    }

    fun setCheckViewVisible(isVisible: Boolean) {
        checkView.isVisible = isVisible
    }

    fun setGroupVisible(isVisible: Boolean) {
        groupView.isVisible = isVisible
    }

    fun setLocked(isLocked: Boolean) {
        lockView.isVisible = isLocked
    }


    /**
     * Each id change re-evaluates the play icon, so rebinding to a different style must go through
     * setId.
     */
    override fun setId(id: Int) {
        super.setId(id)
        updateVisibility(id)
    }
}
