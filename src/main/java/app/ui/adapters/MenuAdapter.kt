/*
 * Lists drawer menu entries, each an icon and a title from resources, and routes all taps to one
 * shared click listener. Each row's view id is set to its entry's id, so the listener tells
 * entries apart by the clicked view's id. submitList swaps in a new list after diffing it against
 * the current one.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.posters.R
import com.ixlevia.posters.utils.ListDiffCallback

import app.posters.model.DrawerMenuItem

class MenuAdapter(context: Context, private var items: MutableList<DrawerMenuItem>) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Captured in each holder's init, so it must be assigned before rows are created; later
     * changes do not reach existing holders.
     */
    var itemClickListener: View.OnClickListener? = null

    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {
        private val iconView: ImageView = itemView.findViewById(R.id.image_view)
        private val titleView: TextView = itemView.findViewById(R.id.text_view)

        init {
            itemView.setOnClickListener(itemClickListener)
        }

        fun bind(menuItem: DrawerMenuItem) {
            // Replaces the row root's layout id with the menu entry's id on every bind, so a
            // recycled row always carries its current entry's id.
            itemView.id = menuItem.id
            titleView.setText(menuItem.title)
            iconView.setImageResource(menuItem.icon)

        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        return MenuViewHolder(inflater.inflate(R.layout.drawer_main_item, parent, false))
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun submitList(newItems: MutableList<DrawerMenuItem>) {
        val diffResult = DiffUtil.calculateDiff(ListDiffCallback(items, newItems))
        diffResult.dispatchUpdatesTo(this)
        items = newItems
    }
}
