/*
 * Feeds a RecyclerView with a mixed list: DefaultModel entries render as a tinted back button, and
 * other entries render as preview images loaded by Glide. One image id is marked as selected,
 * shown as a background highlight or a check icon depending on the select type. Changing the
 * selection rebinds only the old and new rows through a payload. Replacing the items rebinds
 * everything and, while attached, scrolls to the selected row. Clicks go to the optional listener.
 */
package pixabay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixlevia.pixabay.BaseModel
import com.ixlevia.pixabay.DefaultModel
import com.ixlevia.pixabay.ImageItem
import com.ixlevia.pixabay.ImageSelectType

import android.content.res.ColorStateList
import com.ixlevia.posters.R

internal class PixabayAdapter(
    private val listener: ItemClickListener? = null,
    private val backIconResId: Int,
    private val placeholderResId: Int,
    private val tintColor: Int,
    private var selectedImageId: Int = -1,
    private val selectType: ImageSelectType = ImageSelectType.BACKGROUND_SELECT

) : RecyclerView.Adapter<PixabayAdapter.BaseHolder>() {

    /**
     * Positions here match adapter positions, and each entry's view type depends only on whether
     * it is a DefaultModel.
     */
    private val items = ArrayList<BaseModel>()
    /**
     * Set only between attach and detach, so that setItems can scroll; while it is null the scroll
     * is skipped.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Linear scan for the first ImageItem whose id equals selectedImageId; returns -1 when no item
     * matches.
     */
    private fun findSelectedPosition(): Int {
        for (i in items.indices) {
            val item = items[i]
            if (item is ImageItem && item.id == selectedImageId) {
                return i
            }
        }
        return -1
    }

    sealed class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        class BackHolder(
            itemView: View,
            backIconResId: Int,
            tintColor: Int,
        ) : BaseHolder(itemView) {

            private val imageView: ImageView = itemView.findViewById(R.id.image)

            /**
             * Icon and tint are set once at creation, because back rows have nothing per position
             * to bind.
             */
            init {
                imageView.setImageResource(backIconResId)
                ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(tintColor))
            }
        }

        class ImageItemHolder(itemView: View) : BaseHolder(itemView) {

            val imageView: ImageView = itemView.findViewById(R.id.image)

            val selectIcon: ImageView = itemView.findViewById(R.id.selection)

            val checkIcon: ImageView = itemView.findViewById(R.id.check)
        }
    }

    interface ItemClickListener {
        fun onBackClick()

        fun onItemClick(model: ImageItem)
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        when (holder) {
            is BaseHolder.BackHolder -> {
                holder.itemView.setOnClickListener {
                    listener?.onBackClick()
                }
            }

            is BaseHolder.ImageItemHolder -> {
                // This row is an image row because getItemViewType gave type 1 to every entry that
                // is not a DefaultModel.
                val item = items[position] as ImageItem
                Glide.with(holder.imageView).load(item.previewUrl).placeholder(placeholderResId).into(holder.imageView)
                holder.itemView.setOnClickListener {
                    listener?.onItemClick(item)
                }
                bindSelection(holder)
            }
        }
    }

    private fun bindSelection(holder: BaseHolder.ImageItemHolder) {
        // Reads the item by bindingAdapterPosition rather than by a passed position, so both the
        // full and the payload path use the holder's current position.
        val item = items[holder.bindingAdapterPosition] as ImageItem
        // At most one icon is visible. For example, with CHECK_ICON_SELECT and a matching id,
        // selectIcon is GONE and checkIcon is VISIBLE.
        holder.selectIcon.visibility =
            if (selectType == ImageSelectType.BACKGROUND_SELECT && item.id == selectedImageId) View.VISIBLE else View.GONE
        holder.checkIcon.visibility =
            if (selectType == ImageSelectType.CHECK_ICON_SELECT && item.id == selectedImageId) View.VISIBLE else View.GONE
    }

    override fun onBindViewHolder(
        holder: BaseHolder,
        position: Int,
        payloads: MutableList<Any?>,
    ) {
        // An empty payload list means a full rebind, including the image load and the click
        // listener.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }

        // A selection payload touches only the two icons and starts no new Glide load; other
        // payloads change nothing.
        if (holder is BaseHolder.ImageItemHolder && payloads.contains("UPDATE_SELECTION_PAYLOAD")) {
            bindSelection(holder)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The view types follow getItemViewType: 0 is a DefaultModel back row and 1 is an image
        // row.
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.backItem, parent, false)
                BaseHolder.BackHolder(view, backIconResId, tintColor)
            }

            1 -> {
                val view = inflater.inflate(R.layout.imageItem, parent, false)
                BaseHolder.ImageItemHolder(view)
            }

            else -> throw RuntimeException("unknown type")
        }
    }

    fun setSelectedImageId(selectedImageId: Int) {
        // The old position is found before the id changes; afterwards the scan would find the new
        // one. Example: moving from id 5 at position 2 to id 8 at position 4 rebinds only rows 2
        // and 4.
        val oldPosition = findSelectedPosition()
        this.selectedImageId = selectedImageId
        val newPosition = findSelectedPosition()
        notifyItemChanged(oldPosition, "UPDATE_SELECTION_PAYLOAD")
        notifyItemChanged(newPosition, "UPDATE_SELECTION_PAYLOAD")
    }

    fun setItems(list: List<BaseModel>) {
        // Mutual containment ignores order and duplicate counts, so a list with the same elements
        // in another order leaves items untouched.
        if (items.containsAll(list) && list.containsAll(items)) {
            return
        }
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
        // Brings the selected image into view after the full refresh.
        recyclerView?.layoutManager?.scrollToPosition(findSelectedPosition())
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item is DefaultModel) 0 else 1
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }
}
