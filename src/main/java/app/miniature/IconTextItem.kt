/*
 * FastAdapter item showing an icon and a label, with a selection view shown only while the item is
 * selected. Its id is used as both identifier and view type. Selection is kept locally and
 * mirrored to the base class so that bindView can read it.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixlevia.posters.R

class IconTextItem : com.mikepenz.fastadapter.items.AbstractItem<IconTextItem.IconTextViewHolder> {
    private val itemId: Int
    private var selected = false
    private val imageRes: Int
    private val textRes: Int

    /**
     * Assignments are ignored, so the identifier always comes from itemId.
     */
    override var identifier: Long get() = itemId.toLong()

    set(value) {
    }

    override val type: Int get() {
        return itemId
    }

    override val layoutRes: Int get() = R.layout.iconTextItem

    override var isSelected: Boolean get() = selected; set(value) { selected = value; super.isSelected = value }

    constructor(itemId: Int, imageRes: Int, textRes: Int) {
        this.itemId = itemId
        this.imageRes = imageRes
        this.textRes = textRes
    }

    override fun getViewHolder(v: View): IconTextViewHolder {
        return IconTextViewHolder(v)
    }

    class IconTextViewHolder(v : View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<IconTextItem>(v) {
        private val icon = v.findViewById<ImageView>(R.id.image)
        private val tvText = v.findViewById<TextView>(R.id.text)
        private val vSelected = v.findViewById<View>(R.id.selection)

        override fun bindView(item: IconTextItem, payloads: List<Any>) {
            icon.setImageResource(item.imageRes)
            tvText.setText(item.textRes)
            // Visibility reflects selection only at bind time, so a selection change needs a
            // rebind to appear.
            vSelected.setVisibility(if (item.isSelected) View.VISIBLE else View.GONE)
        }

        override fun unbindView(item: IconTextItem) {
        }
    }
}
