/*
 * FastAdapter item for a tool button. It shows an ImageTextView with an icon and a wrapped label,
 * a lock mark for locked tools when the user isn't premium, and a highlight anchor. All tool items
 * share one view type, while identifiers follow the tool id. The base item's enabled state drives
 * the icon, the row and the anchor alike.
 */
package app.miniature

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ixlevia.photostudio.utils.TextWrapper
import com.ixlevia.photostudio.visual.components.ImageTextView
import app.context.StudioLib
import com.ixlevia.photostudio.visual.fragment.BaseOptionsFragmentWithRecyclerView
import com.ixlevia.posters.R
import highlight.HighlightManager

class ToolItem(
    private val itemId: Int,
    private val textRes: Int,
    private val drawableRes: Int,
    private val locked: Boolean = false
) : com.mikepenz.fastadapter.items.AbstractItem<ToolItem.ToolViewHolder>() {

    fun getId(): Int = itemId

    /**
     * The setter ignores assignments, so the identifier always equals itemId.
     */
    override var identifier: Long get() = itemId.toLong()

    set(value) {
    }

    override val type: Int get() {
        return R.id.toolItemType
    }

    override val layoutRes: Int get() = R.layout.toolItem

    override fun getViewHolder(v: View): ToolViewHolder {
        return ToolViewHolder(v)
    }

    class ToolViewHolder(v: View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<ToolItem>(v) {
        private val icon = v.findViewById<ImageTextView>(R.id.imageText)
        private val disableView = v.findViewById<View>(R.id.highlightAnchor)
        private val newView = v.findViewById<View>(R.id.lockMark)

        override fun bindView(item: ToolItem, payloads: List<Any>) {
            icon.setImageResource(item.drawableRes)
            if (item.isEnabled) {
                // Only enabled tools get a highlight, keyed by the options screen class name and the tool
                // id.
                HighlightManager.getInstance().applyHighlight(disableView, BaseOptionsFragmentWithRecyclerView::class.java.simpleName, item.getId())
            }
            val textView = icon.textView
            // Passes the text resource to TextWrapper.getCachedText together with a lambda that
            // wraps that text against this text view.
            textView.text = TextWrapper.getCachedText(item.textRes) { wrapText(textView, item) }
            newView.visibility = if (item.locked && !StudioLib.isPremium()) View.VISIBLE else View.GONE
            // Set on every bind because recycled holders may still carry another item's enabled
            // state.
            icon.isEnabled = item.isEnabled
            itemView.isEnabled = item.isEnabled
            disableView.isEnabled = item.isEnabled
        }

        override fun unbindView(item: ToolItem) {
        }

        private fun wrapText(textView: AppCompatTextView, item: ToolItem): String {
            return TextWrapper.wrapText(textView, item.textRes)
        }
    }
}
