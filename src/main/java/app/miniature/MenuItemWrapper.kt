package app.miniature

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixlevia.posters.R.layout as ResourceIdsOne
import com.ixlevia.posters.R.id as ViewIds
import com.ixlevia.photostudio.data.PopupMenuItem

/**
 * Shows a PopupMenuItem as a row with an icon and a label. The id comes from the menu item's
 * itemId.
 */
class MenuItemWrapper(private val menuItem: PopupMenuItem) : yi.a_2<MenuItemWrapper.MenuItemViewHolder>() {

    override fun b(): Long {
        return this.menuItem.itemId.toLong()
    }

    override fun o(value: Long) {
    }

    override fun getType(): Int {
        // All menu rows share one type value.
        return ViewIds.menuItemType
    }

    override fun r(): Int {
        return ResourceIdsOne.menuItem
    }

    override fun s(v: View): MenuItemViewHolder {
        return MenuItemViewHolder(v)
    }

    class MenuItemViewHolder(v: View) : vi.b_2.c<MenuItemWrapper>(v) {
        private val icon = v.findViewById<ImageView>(ViewIds.image)
        private val tvText = v.findViewById<TextView>(ViewIds.text)

        override fun d(item: MenuItemWrapper, payloads: List<Any?>) {
            // Icon and text are read from the wrapped menu item on every bind.
            icon.setImageResource(item.menuItem.drawableRes)
            tvText.setText(item.menuItem.textRes)
        }

        override fun i(item: MenuItemWrapper) {
        }
    }
}
