/*
 * All wrappers share one fixed view type and layout, so their holders are recycled among each
 * other, while each identifier follows the wrapped menu item id.
 */
package app.miniature

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixlevia.photostudio.data.PopupMenuItem
import com.ixlevia.posters.R

/**
 * Shows a PopupMenuItem as a row with an icon and a label. The id comes from the menu item's
 * id.
 */
class MenuItemWrapper(private val menuItem: PopupMenuItem) : com.mikepenz.fastadapter.items.AbstractItem<MenuItemWrapper.MenuItemViewHolder>() {

    /**
     * The setter ignores assignments, so two wrappers around items with the same id share an
     * identifier.
     */
    override var identifier: Long get() {
        return this.menuItem.id.toLong()
    }

    set(value) {
    }

    override val type: Int get() {
        return R.id.menuItemType
    }

    override val layoutRes: Int get() {
        return R.layout.menuItem
    }

    override fun getViewHolder(v: View): MenuItemViewHolder {
        return MenuItemViewHolder(v)
    }

    class MenuItemViewHolder(v: View) : com.mikepenz.fastadapter.FastAdapter.ViewHolder<MenuItemWrapper>(v) {
        private val icon = v.findViewById<ImageView>(R.id.image)
        private val tvText = v.findViewById<TextView>(R.id.text)

        /**
         * Binds only the drawable and text resources, and the holder keeps no other state, so
         * unbindView has nothing to clear.
         */
        override fun bindView(item: MenuItemWrapper, payloads: List<Any>) {
            icon.setImageResource(item.menuItem.drawableRes)
            tvText.setText(item.menuItem.textRes)
        }

        override fun unbindView(item: MenuItemWrapper) {
        }
    }
}
