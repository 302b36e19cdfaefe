/*
 * Positions form three runs in one list: 0 is the folder button, 1 through textures.size are
 * photos, and the rest are styles, so every lookup subtracts the offsets of the runs before it.
 * The mark is held as two ids; selecting one kind resets the other to -1, and every change calls
 * notifyDataSetChanged so each cell redraws its check mark. Taps go through onItemClick, which
 * toggles the mark first and then tells the listener.
 */
package app.ui.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.bumptech.glide.Glide
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.posters.R
import com.ixlevia.posters.data.AppPackage

/**
 * The photos tab of the background picker: a folder button, then the user's photos (kept as
 * textures), then the tab's styles. One photo or style is marked; tapping the marked one again
 * clears the mark.
 */
class PhotosWithSimpleStylesAdapter : RecyclerView.Adapter<PhotosWithSimpleStylesAdapter.ItemHolder>() {

    /**
     * onSelectionCleared is reported instead of a select call when the tapped cell was already
     * marked.
     */
    interface GalleryListener {
        fun onFolderSelected()
        fun onPackageSelected(style: AppPackage)
        fun onTextureSelected(texture: Miniature)
        fun onSelectionCleared()
    }

    private var listener: GalleryListener? = null
    /**
     * Read only in onCreateViewHolder, so setCellSize must come before cells are created; holders
     * made earlier keep their old size.
     */
    private var cellSize = 0
    private var textures: List<Miniature> = emptyList()
    /**
     * -1 means nothing of that kind is marked.
     */
    private var selectedTextureId = -1
    private var selectedPackageId = -1

    /** The styles of the tab. */
    val items = mutableListOf<AppPackage>()

    fun setListener(listener: GalleryListener?) {
        this.listener = listener
    }

    /** The side of a cell, in pixels. */
    fun setCellSize(size: Int) {
        cellSize = size
    }

    fun setTextures(list: List<Miniature>) {
        textures = list
        notifyDataSetChanged()
    }

    fun setPackages(list: List<AppPackage>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun selectTexture(id: Int) {
        selectedTextureId = id
        selectedPackageId = -1
        notifyDataSetChanged()
    }

    fun selectPackage(id: Int) {
        selectedPackageId = id
        selectedTextureId = -1
        notifyDataSetChanged()
    }

    override fun getItemCount() = 1 + textures.size + items.size

    override fun getItemViewType(position: Int) = when {
        position == 0 -> FOLDER
        // Example: with 3 photos, position 3 is the last photo (index 2) and position 4 is the
        // first style (index 4 - 1 - 3 = 0).
        position <= textures.size -> TEXTURE
        else -> PACKAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val layout = if (viewType == FOLDER) R.layout.gallery_button_view else R.layout.gallery_item_view
        // Inflated without a parent, so the RecyclerView.LayoutParams set next give each cell a
        // fixed square of cellSize pixels.
        val view = View.inflate(parent.context, layout, null)
        view.layoutParams = RecyclerView.LayoutParams(cellSize, cellSize)
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        when (getItemViewType(position)) {
            FOLDER -> {
                holder.imageView.setImageResource(R.drawable.ic_folder)
                // The item layout may have no text_view, so the label is set only where that view
                // exists.
                holder.textView?.apply {
                    visibility = View.VISIBLE
                    setText(R.string.photo)
                }
            }
            TEXTURE -> {
                val texture = textures[position - 1]
                Glide.with(holder.itemView).load(texture.filePath).centerCrop().into(holder.imageView)
                holder.setSelected(texture.id == selectedTextureId)
            }
            else -> {
                val pack = items[position - 1 - textures.size]
                Glide.with(holder.itemView).load(StudioLib.getApiClient().getFolderPath(pack, ""))
                    .centerCrop().into(holder.imageView)
                holder.setSelected(pack.packId == selectedPackageId)
            }
        }
    }

    private fun onItemClick(position: Int) {
        // bindingAdapterPosition is NO_POSITION while a cell is not bound to a current position,
        // so such taps are dropped.
        if (position == RecyclerView.NO_POSITION) return
        when (getItemViewType(position)) {
            FOLDER -> listener?.onFolderSelected()
            TEXTURE -> {
                val texture = textures[position - 1]
                if (texture.id == selectedTextureId) {
                    // Tapping the marked photo clears both marks, since selectTexture also resets
                    // the style id.
                    selectTexture(-1)
                    listener?.onSelectionCleared()
                } else {
                    selectTexture(texture.id)
                    listener?.onTextureSelected(texture)
                }
            }
            else -> {
                val pack = items[position - 1 - textures.size]
                if (pack.packId == selectedPackageId) {
                    selectPackage(-1)
                    listener?.onSelectionCleared()
                } else {
                    selectPackage(pack.packId)
                    listener?.onPackageSelected(pack)
                }
            }
        }
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        val textView: TextView? = itemView.findViewById(R.id.text_view)
        private val selectionView: ImageView? = itemView.findViewById(R.id.selection_view)

        /**
         * The click listener is set once per holder and reads the position at tap time, so it
         * stays correct after the holder is reused.
         */
        init {
            itemView.setOnClickListener { onItemClick(bindingAdapterPosition) }
        }

        fun setSelected(selected: Boolean) {
            // Resource 0 clears the image and hides the check mark; cells without a selection_view
            // ignore the call.
            selectionView?.setImageResource(if (selected) R.drawable.ic_gallery_check else 0)
        }
    }

    private companion object {
        const val FOLDER = 0
        const val TEXTURE = 1
        const val PACKAGE = 2
    }
}
