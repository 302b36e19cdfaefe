/*
 * Describes one main-menu entry for FastAdapter: an item with a fixed id, a text resource, an
 * image resource and a lock flag, which its ViewHolder pushes into the item_main_menu layout. The
 * holder finds its three views once at creation and fills all of them again on every bind.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.ixlevia.posters.R
import com.ixlevia.photostudio.visual.components.ImageTextView
import app.context.StudioLib as AppContextHolder
import com.mikepenz.fastadapter.FastAdapter
import highlight.HighlightManager

class MainMenuAdapterItem(private val id: Int, @StringRes private val textRes: Int,
                          @DrawableRes private val drawableRes: Int, private val isLocked: Boolean = false) : com.mikepenz.fastadapter.items.AbstractItem<MainMenuAdapterItem.ViewHolder>() {

    override val type: Int get() = R.id.main_menu_adapter_item

    override val layoutRes: Int get() = R.layout.item_main_menu

    override fun getViewHolder(v: View) = ViewHolder(v)

    /**
     * The setter discards any value, so the adapter always sees the constructor id; for example id
     * 7 gives identifier 7L whatever is assigned.
     */
    override var identifier: Long set(value) {}

    get() = id.toLong()

    class ViewHolder(view: View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<MainMenuAdapterItem>(view) {
        private val imageTextView: ImageTextView = view.findViewById(R.id.image_text_view)
        private val newHighlightView: View = view.findViewById(R.id.new_highlight_view_item)
        private val lockIconView: View = view.findViewById(R.id.icon_lock)

        // unbindView does nothing; all binding happens in bindView, which ignores payloads and
        // rebinds every view each time.
        override fun unbindView(item: MainMenuAdapterItem) {}

        override fun bindView(item: MainMenuAdapterItem, payloads: List<Any>) {
            imageTextView.setImageResource(item.drawableRes)
            // Highlight state is looked up by the simple class name of the adapter together with
            // this item's id.
            HighlightManager.getInstance().applyHighlight(newHighlightView, FastAdapter::class.java.simpleName, item.id)
            val textView = imageTextView.textView
            textView.setText(item.textRes)

            // The lock icon shows only for a locked item while StudioLib reports no premium; with
            // isLocked false it stays hidden either way.
            lockIconView.isVisible = item.isLocked && !AppContextHolder.isPremium()
        }
    }
}
