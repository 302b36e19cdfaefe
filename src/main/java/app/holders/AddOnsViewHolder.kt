/*
 * Adapts an AddOnsListElement to a generic list item. The constructor sets its layout, click
 * handling and hidden action button once. bind casts each value to ContentItem, fills the element
 * and applies a sticky highlight keyed by the pack id, and unbind clears the icon.
 */
package app.holders

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.miniature.ListItemViewHolder
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.visual.components.AddOnsListElement
import highlight.HighlightManager

class AddOnsViewHolder(
    val addOnsListElement: AddOnsListElement,
    contentWidth: Int = ViewGroup.LayoutParams.MATCH_PARENT,
    clickListener: View.OnClickListener? = null
) : ListItemViewHolder<Any>(addOnsListElement) {

    init {
        addOnsListElement.options = 2
        addOnsListElement.setOnClickListener(clickListener)
        addOnsListElement.layoutParams = RecyclerView.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        addOnsListElement.setActionButtonVisible(false)
    }

    override fun bind(value: Any) {
        // Any value that is not a ContentItem throws ClassCastException here.
        val contentItem = value as ContentItem<*>
        addOnsListElement.bind(contentItem)

        HighlightManager.getInstance().applyStickyHighlight(
            addOnsListElement.highLightView,
            RecyclerView.Adapter::class.java.simpleName,
            contentItem.packId)
    }

    override fun unbind() {
        addOnsListElement.clearIcon()
    }
}
