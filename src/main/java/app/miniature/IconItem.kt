/*
 * Generic FastAdapter list item showing an icon tinted with one color state list, a label, an
 * optional background and a new mark. Subclasses can swap the layout resource. The item id serves
 * as both identifier and view type, so items with different ids never share recycled holders.
 * Optional width and height go into the row's RecyclerView layout params when a holder is created,
 * while the new-mark flag is read at each bind.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.visual.components.HighlightView
import com.ixlevia.posters.R

open class IconItem(
    private val itemId: Int,
    private val imageRes: Int,
    private val textRes: Int,
    private val backgroundRes: Int = 0,
    private var isNewIconShown: Boolean = false,
    private val itemWidth: Int = 0,
    private val itemHeight: Int = 0
) : com.mikepenz.fastadapter.items.AbstractItem<IconItem.IconViewHolder>() {
    private var selected = false

    /**
     * The setter ignores assignments, so the identifier always equals itemId.
     */
    override var identifier: Long get() = itemId.toLong()

    set(value) {
    }

    override val type: Int get() {
        return itemId
    }

    override val layoutRes: Int get() = R.layout.iconItem

    /**
     * Keeps a local copy and also forwards the value to the base class selection state.
     */
    override var isSelected: Boolean get() = selected; set(value) { selected = value; super.isSelected = value }

    fun isNewIconShown(): Boolean = isNewIconShown

    /**
     * The change shows only after the row is rebound, because nothing here notifies the adapter.
     */
    fun setShowNewIcon(showNewIcon: Boolean) {
        isNewIconShown = showNewIcon
    }

    override fun getViewHolder(v: View): IconViewHolder {
        val holder = IconViewHolder(v)
        val params = holder.itemView.layoutParams as RecyclerView.LayoutParams
        // Only positive sizes override the layout's own size
        if (itemWidth > 0) params.width = itemWidth
        if (itemHeight > 0) params.height = itemHeight
        holder.itemView.layoutParams = params
        return holder
    }

    class IconViewHolder(v : View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<IconItem>(v) {
        private val icon = v.findViewById<ImageView>(R.id.image)
        private val tvText = v.findViewById<TextView>(R.id.text)
        private val newIcon = v.findViewById<HighlightView>(R.id.newHighlight)
        /**
         * The tint is resolved once per holder from the icon's context and reused on every bind.
         */
        private val color = ContextCompat.getColorStateList(icon.context, R.color.iconTint)

        override fun bindView(item: IconItem, payloads: List<Any>) {
            icon.setImageResource(item.imageRes)
            ImageViewCompat.setImageTintList(icon, color)
            tvText.setText(item.textRes)
            itemView.setBackgroundResource(item.backgroundRes)
            newIcon.visibility = if (item.isNewIconShown()) View.VISIBLE else View.GONE
        }

        override fun unbindView(item: IconItem) {
        }
    }
}
