package app.miniature

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixlevia.posters.R.layout as ResourceIdsOne
import com.ixlevia.posters.R.id as ViewIds

/**
 * Icon with a text label and a selection frame.
 */
class IconTextItem : yi.a_2<IconTextItem.IconTextViewHolder> {
    private val itemId: Int
    private var selected = false
    private val imageRes: Int
    private val textRes: Int

    override fun b(): Long = itemId.toLong()

    override fun o(value: Long) {
    }

    override fun getType(): Int {
        // The type equals itemId, so each id gets its own type value.
        return itemId
    }

    override fun r(): Int = ResourceIdsOne.iconTextItem

    override fun i(): Boolean = selected

    constructor(itemId: Int, imageRes: Int, textRes: Int) {
        this.itemId = itemId
        this.imageRes = imageRes
        this.textRes = textRes
    }

    override fun s(v: View): IconTextViewHolder {
        return IconTextViewHolder(v)
    }

    class IconTextViewHolder(v : View) : vi.b_2.c<IconTextItem>(v) {
        private val icon = v.findViewById<ImageView>(ViewIds.image)
        private val tvText = v.findViewById<TextView>(ViewIds.text)
        private val vSelected = v.findViewById<View>(ViewIds.selection)

        override fun d(item: IconTextItem, payloads: List<Any?>) {
            icon.setImageResource(item.imageRes)
            tvText.setText(item.textRes)
            // Visibility is set on every bind, so a recycled holder drops the frame of its
            // previous item.
            vSelected.setVisibility(if (item.l()) View.VISIBLE else View.GONE)
        }

        override fun i(item: IconTextItem) {
        }
    }
}
