/*
 * FastAdapter item showing a tinted icon on an optional background, with an optional tooltip.
 * Width defaults to the itemSize dimension and the second constructor can override it, while
 * height is always itemSize. The icon inside is resized to iconSize once per holder. The id serves
 * as both identifier and view type.
 */
package app.miniature

import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.posters.R

class TintedIconItem : com.mikepenz.fastadapter.items.AbstractItem<TintedIconItem.TintedIconViewHolder> {
    private val itemId: Int
    private val imageRes: Int
    private val backgroundRes: Int
    private var width: Int
    private var tooltipText: String? = null
    private val tintColor = R.color.tintedIconTint
    private var selected = false

    override var identifier: Long get() = itemId.toLong()

    set(value) {
    }

    override val type: Int get() {
        return itemId
    }

    override val layoutRes: Int get() = R.layout.tintedIconItem

    /**
     * Selection is stored only locally, and bindView does not read it, so selecting the item
     * leaves the row's look unchanged.
     */
    override var isSelected: Boolean get() = selected; set(value) { selected = value }

    constructor(itemId: Int, imageRes: Int, backgroundRes: Int = 0) {
        this.itemId = itemId
        this.imageRes = imageRes
        this.backgroundRes = backgroundRes
        this.width = StudioLib.getAppContext().resources.getDimensionPixelSize(R.dimen.itemSize)
    }

    /**
     * Runs the primary constructor first and then overrides its default width. For example, a
     * width of 200 gives a cell 200 px wide and itemSize tall.
     */
    constructor(itemId: Int, imageRes: Int, backgroundRes: Int = 0, width: Int, tooltipText: String? = null) :
        this(itemId, imageRes, backgroundRes) {
        this.width = width
        this.tooltipText = tooltipText
    }

    override fun getViewHolder(v: View): TintedIconViewHolder {
        // Replaces the inflated layout params each time a holder is created.
        v.layoutParams = RecyclerView.LayoutParams(width, v.resources.getDimensionPixelSize(R.dimen.itemSize))
        return TintedIconViewHolder(v, tintColor)
    }

    class TintedIconViewHolder(v: View, tintRes: Int) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<TintedIconItem>(v) {
        private val icon = v.findViewById<ImageView>(R.id.image)
        private val color = ContextCompat.getColorStateList(icon.context, tintRes)

        init {
            // Done once per holder, so binds never touch the icon's layout params.
            icon.layoutParams.width = icon.resources.getDimensionPixelSize(R.dimen.iconSize)
            icon.layoutParams.height = icon.resources.getDimensionPixelSize(R.dimen.iconSize)
        }

        override fun bindView(item: TintedIconItem, payloads: List<Any>) {
            icon.setImageResource(item.imageRes)
            ImageViewCompat.setImageTintList(icon, color)
            itemView.setBackgroundResource(item.backgroundRes)
            // Tooltips exist only from API 26, so older versions get none. Assigning null clears
            // any tooltip left on the view by a previously bound item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) itemView.tooltipText = item.tooltipText
        }

        override fun unbindView(item: TintedIconItem) {
        }
    }
}
