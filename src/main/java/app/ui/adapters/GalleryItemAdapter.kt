/*
 * Shows miniatures as a selectable thumbnail grid, optionally led by an open-folder tile. setItems
 * diffs the new list against the held one and dispatches the changes. getItemViewType then picks
 * the folder or item holder from the R.id.folder sentinel id, and each holder's bind reads back
 * from items by adapter position. Selection repaints run from onSelectionChanged into
 * updateSelection, and clicks go to the inherited listener with the clicked view's id. The
 * constructor and onDetachedFromRecyclerView both set the size held by TextureBitmapLoader, so
 * whichever runs last decides it for every reader.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.EmptyMiniature
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.ListDiffCallback
import app.context.StudioLib
import app.image.loaders.TextureBitmapLoader
import app.dalrotec.list.SelectableAdapter

class GalleryItemAdapter(context: Context, private val showOpenFolderOption: Boolean) :
    SelectableAdapter<GalleryItemAdapter.GalleryViewHolder>(context) {

    /**
     * Backing list read by every holder through adapterPosition; it is replaced only inside
     * setItems, so it always matches the last dispatched diff.
     */
    private val items = mutableListOf<Miniature>()

    init {
        // Thumbnails fill the width of one grid column
        val columnCount = context.resources.getInteger(R.integer.grid_columns_count)
        // For example, a 1080 px wide screen with 3 columns gives 360 px thumbnails; integer
        // division drops any remainder.
        val thumbSize = context.resources.displayMetrics.widthPixels / columnCount
        TextureBitmapLoader.setSize(thumbSize)
    }

    /**
     * Linear scan by miniature id. An unknown id yields 0, the same position as the first entry,
     * which is the folder tile when it is shown.
     */
    override fun getPositionOf(id: Int): Int {
        items.forEachIndexed { index, miniature ->
            if (miniature.id == id) {
                return index
            }
        }
        return 0
    }

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        holder.bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        return when (viewType) {
            TYPE_FOLDER -> FolderViewHolder(View.inflate(parent.context, R.layout.gallery_button_view, null))
            else -> ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.gallery_item_view, parent, false))
        }
    }

    override fun onSelectionChanged(holder: GalleryViewHolder, position: Int) {
        holder.updateSelection()
    }

    fun setItems(itemList: List<Miniature>) {
        val newItems = mutableListOf<Miniature>()
        // The folder tile is a placeholder miniature whose id is R.id.folder; getItemViewType and
        // FolderViewHolder both key on that id.
        if (showOpenFolderOption) {
            newItems.add(EmptyMiniature(R.id.folder))
        }
        newItems.addAll(itemList)
        // The diff is computed while the old contents are still in place, and it is dispatched
        // only after the swap, so bind calls it triggers read the new list.
        val diff = DiffUtil.calculateDiff(ListDiffCallback(this.items, newItems))
        items.clear()
        items.addAll(newItems)
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Any entry whose id equals R.id.folder becomes the folder tile; every other id is a
        // normal item.
        return if (items[position].id == R.id.folder) TYPE_FOLDER else TYPE_ITEM
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Restore the default thumbnail size
        TextureBitmapLoader.setSize(StudioLib.getBottomBarHeight())
    }

    inner class ItemViewHolder(itemView: View) : GalleryViewHolder(itemView) {
        private val selectionView: AppCompatImageView = itemView.findViewById(R.id.selection_view)

        init {
            itemView.setOnClickListener(this)
        }

        override fun bind() {
            val item = items[adapterPosition]
            // The row and the image both take the miniature id, so clicks report it and
            // updateSelection compares against it.
            itemView.id = item.id
            imageView.id = item.id
            // Items without a model skip the image load.
            item.model?.let { GlideImageLoader.loadWithView(it, imageView) }
            updateSelection()
        }

        override fun updateSelection() {
            // Compares the miniature id stored on the row with the inherited selectedPosition, not
            // the adapter position; resource 0 clears the check mark.
            if (itemView.id == selectedPosition) {
                selectionView.setImageResource(R.drawable.ic_gallery_check)
            } else {
                selectionView.setImageResource(0)
            }
        }
    }

    inner class FolderViewHolder(itemView: View) : GalleryViewHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
            // The folder icon is set once here because the tile never changes; bind only stamps
            // the id.
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.ic_folder
                )
            )
        }

        override fun bind() {
            itemView.id = R.id.folder
        }
    }

    open inner class GalleryViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {
        protected val imageView: ImageView = itemView.findViewById(R.id.image_view)

        override fun onClick(v: View) {
            // Reports the adapter position plus the clicked view's id as a Long: the miniature id
            // for items, R.id.folder for the folder tile.
            listener?.onRecyclerViewItemClick(this@GalleryItemAdapter, v, adapterPosition, v.id.toLong())
        }

        open fun bind() {
        }

        open fun updateSelection() {
        }
    }

    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_FOLDER = 1
    }
}
