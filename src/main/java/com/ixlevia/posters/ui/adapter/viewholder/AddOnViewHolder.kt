/*
 * Shows a Pack in an AddOnsListElement row: the constructor wires the click listener, bind sets
 * the pack and its highlight, and recycle frees the element's bitmap.
 */
package com.ixlevia.posters.ui.adapter.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.Pack
import com.ixlevia.photostudio.visual.adapters.viewholders.BaseViewHolder
import com.ixlevia.photostudio.visual.components.AddOnsListElement
import ui.highlight.HighlightManager

class AddOnViewHolder(convertView: View, listener: View.OnClickListener?) : BaseViewHolder<Any>(convertView) {

    private var listElement: AddOnsListElement

    init {
        // The cast throws unless the adapter inflates an AddOnsListElement as the item view.
        listElement = convertView as AddOnsListElement
        listElement.options = 2
        listElement.setOnClickListener(listener)
    }

    fun getListElement(): AddOnsListElement {
        return listElement
    }

    override fun bind(value: Any) {
        val pack = value as Pack
        listElement.pack = pack
        // The highlight key pairs RecyclerView.Adapter's simple name with the pack id, giving each
        // pack its own entry.
        HighlightManager.getInstance().bindAlternateHighlight(listElement.highLightView, RecyclerView.Adapter::class.java.simpleName, pack.id)
    }

    override fun recycle() {
        listElement.releaseBitmap()
    }
}
