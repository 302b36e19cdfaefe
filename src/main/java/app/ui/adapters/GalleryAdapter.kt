/*
 * Builds the gallery grid as one list: the fixed button cells first, then selected paths not found
 * among the gallery media, then the gallery media. The list is handed to AsyncListDiffer.
 * selectedPathList order defines selection numbers, and selectionPositions holds the adapter
 * position of each selected path at the same index, so a badge shows index + 1. setItems and
 * assigning selectedPathList rebuild everything, while selectPath and deselectPath adjust the
 * selection incrementally. Both of those send "SELECTION" payloads, which refresh only the badge.
 */
package app.ui.adapters

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import app.posters.model.CameraItem
import app.posters.model.FolderItem
import app.posters.model.GalleryItem
import app.posters.model.GalleryMedia
import app.posters.model.SettingsItem
import app.ui.callbacks.OnItemClickListener
import app.ui.diff.GalleryItemDiffCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.posters.R
import com.ixlevia.posters.data.GalleryItemType

/**
 * iconSize is used as both the width and height Glide loads each thumbnail at.
 */
class GalleryAdapter(selectedPathList: ArrayList<PhotoPath>, val iconSize: Int) : RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>() {
    private val galleryItems = mutableListOf<GalleryMedia>()
    private val pathItems = mutableListOf<GalleryItem>()
    /**
     * The fixed cells take the first fixedItems.size positions, so every other position is offset
     * by that count.
     */
    private val fixedItems = listOf<GalleryItem>(
        SettingsItem(),
        CameraItem(),
        FolderItem()
    )

    /**
     * Invariant: selectionPositions[i] is the adapter position of selectedPathList[i].
     */
    private val selectionPositions = mutableListOf<Int>()
    private val differ = AsyncListDiffer(this, GalleryItemDiffCallback())
    var itemClickListener: OnItemClickListener? = null

    var selectedPathList: ArrayList<PhotoPath> = selectedPathList
        set(value) {
            field = value
            // Positions are recomputed for the new list, and the selected cells are refreshed once
            // that list is shown.
            rebuildItems { selectionPositions.forEach { notifyItemChanged(it, "SELECTION") } }
        }

    /**
     * Example: gallery [A, B, C], selected [C, X], where X is missing. C is found at index 2,
     * giving position 2 + 3 + 0 = 5. X then goes to the front of pathItems, so 5 shifts to 6 and X
     * is recorded at 3. The list becomes three buttons, X, A, B, C, with positions [6, 3]: C shows
     * badge 1 and X shows badge 2.
     */
    private fun rebuildItems(onShown: Runnable? = null) {
        selectionPositions.clear()
        pathItems.clear()

        outer@ for (path in selectedPathList) {
            var index = 0
            for (item in galleryItems) {
                // Matching here compares path only, unlike selectPath and deselectPath, which also
                // compare uri.
                if (item.path == path.path) {
                    // pathItems.size counts the missing paths inserted so far. Later insertions
                    // are accounted for by the shift loop.
                    selectionPositions.add(index + fixedItems.size + pathItems.size)
                    continue@outer
                }
                index++
            }

            // Selected paths missing from the gallery are shown right after the fixed items
            pathItems.add(0, GalleryMedia(path.path, path.uri, 0, 0))
            // Every position recorded so far sits at or after the insertion point, so each moves
            // down by one.
            for (i in selectionPositions.indices) {
                selectionPositions[i] = selectionPositions[i] + 1
            }
            selectionPositions.add(fixedItems.size)
        }

        val list = mutableListOf<GalleryItem>()
        list.addAll(fixedItems)
        list.addAll(pathItems)
        list.addAll(galleryItems)

        // submitList diffs in the background. getItem and getItemCount read currentList, which
        // changes only once the diff is applied; onShown runs then.
        differ.submitList(list, onShown)
    }

    /**
     * Appends to the same ArrayList object held in selectedPathList, mutating it in place. A match
     * in the displayed list by uri or path only marks that position and refreshes its badge.
     */
    fun selectPath(path: PhotoPath) {
        selectedPathList.add(path)
        var index = 0
        // This scans what is currently displayed, not galleryItems. The index is therefore an
        // adapter position that already includes the fixed and path cells.
        for (item in differ.currentList) {
            if (item is GalleryMedia) {
                if ((item.uri != null && item.uri == path.uri || item.path != null && item.path == path.path)) {
                    selectionPositions.add(index)
                    notifyItemChanged(selectionPositions.last(), "SELECTION")

                    return
                }
            }
            index++
        }

        // No match: the path is inserted as its own cell after the fixed items, following the same
        // shifting rule as rebuildItems.
        pathItems.add(0, GalleryMedia(path.path, path.uri, 0, 0))
        for (i in selectionPositions.indices) {
            selectionPositions[i] = selectionPositions[i] + 1
        }

        selectionPositions.add(fixedItems.size)

        val list = mutableListOf<GalleryItem>()
        list.addAll(fixedItems)
        list.addAll(pathItems)
        list.addAll(galleryItems)
        differ.submitList(list)
    }

    fun getItem(position: Int) = differ.currentList[position]

    fun deselectPath(path: PhotoPath) {
        // The path must already be selected; otherwise position is -1 and removeAt throws. A uri
        // match needs both uris non-null, and a path match needs a non-null path on the stored
        // entry.
        val position = selectedPathList.indexOfFirst { (path.uri != null && it.uri != null && it.uri == path.uri) || (it.path != null && it.path == path.path) }
        selectedPathList.removeAt(position)
        val pos = selectionPositions[position]
        selectionPositions.removeAt(position)
        notifyItemChanged(pos, "SELECTION")
        // Every remaining badge number may drop, so all selected cells are refreshed. For example,
        // positions [6, 3, 8] with index 0 removed: cell 6 loses its badge, 3 becomes 1 and 8
        // becomes 2. The deselected cell itself stays in the list.
        selectionPositions.forEach { notifyItemChanged(it, "SELECTION") }
    }

    /**
     * No onShown callback is passed. The diff itself rebinds the cells that change.
     */
    fun setItems(itemList: List<GalleryMedia>) {
        galleryItems.clear()
        galleryItems.addAll(itemList)
        rebuildItems()
    }

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        holder.bind()
    }

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any non-empty payload updates only the selection badge. A media cell that a diff moved
        // was not rebound, so its position is stored anew.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if (holder is MediaViewHolder) holder.itemView.id = position
            holder.refreshSelection()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        // PHOTO and VIDEO use the media layout with a selection badge; every other type uses the
        // button layout.
        val view = if (viewType == GalleryItemType.PHOTO.ordinal || viewType == GalleryItemType.VIDEO.ordinal) {
            View.inflate(parent.context, R.layout.gallery_item_view, null)
        } else {
            View.inflate(parent.context, R.layout.gallery_button_view, null)
        }

        return when (viewType) {
            GalleryItemType.SETTINGS.ordinal -> SettingsViewHolder(view)
            GalleryItemType.CAMERA.ordinal -> CameraViewHolder(view)
            GalleryItemType.FOLDER.ordinal -> FolderViewHolder(view)
            GalleryItemType.SIMPLE_STYLES.ordinal -> SimpleStylesViewHolder(view)
            else -> MediaViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    /**
     * The view type is the ordinal of the item's GalleryItemType, matched against the same
     * ordinals in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = differ.currentList[position].type.ordinal

    open inner class GalleryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        protected val imageView: ImageView = itemView.findViewById(R.id.image_view)
        /**
         * textView may be null, so the button holders write to it with ?.
         */
        protected val textView: TextView? = itemView.findViewById(R.id.text_view)

        open fun bind() = Unit

        open fun refreshSelection() = Unit

        override fun onClick(v: View) {
            // v.id is a resource id for the buttons, assigned in bind, and the adapter position for
            // media. This lets the listener tell them apart.
            itemClickListener?.onItemClick(this@GalleryAdapter, v, bindingAdapterPosition, v.id.toLong())
        }
    }

    inner class MediaViewHolder(itemView: View) : GalleryViewHolder(itemView) {
        private val selectionView: AppCompatImageView = itemView.findViewById(R.id.selection_view)
        private val selectionNumber: TextView = itemView.findViewById(R.id.selection_number)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is re-read on click, since the item may have moved since its last bind.
            itemView.id = bindingAdapterPosition
            super.onClick(v)
        }

        override fun bind() {
            // itemView.id doubles as the position that refreshSelection looks up in
            // selectionPositions.
            itemView.id = bindingAdapterPosition
            val item = differ.currentList[bindingAdapterPosition] as GalleryMedia
            val uri = item.uri
            // A stored uri string takes precedence over the file path as the image source.
            val media: Any? = if (uri != null) Uri.parse(uri) else item.path
            Glide.with(itemView.context).load(media).apply(RequestOptions().override(iconSize, iconSize).centerCrop()).into(imageView)

            refreshSelection()
        }

        override fun refreshSelection() {
            // Resource 0 clears any image on the selection view.
            selectionView.setImageResource(0)
            val selectedIndex = selectionPositions.indexOf(itemView.id)
            if (selectedIndex >= 0) {
                selectionNumber.visibility = View.VISIBLE
                selectionNumber.text = (selectedIndex + 1).toString()
            } else {
                selectionNumber.visibility = View.GONE
            }
        }
    }

    /**
     * The icon and label never change, so they are set once in init. Only the id is assigned in
     * bind.
     */
    inner class SettingsViewHolder(itemView: View) : GalleryViewHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_folder_setting))
            textView?.visibility = View.VISIBLE
            textView?.text = itemView.resources.getString(R.string.albums_title)
        }

        override fun bind() {
            // This resource id is what onClick reports, letting the listener recognise the
            // settings cell.
            itemView.id = R.id.album_setting
        }
    }

    inner class FolderViewHolder(itemView: View) : GalleryViewHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_folder))
            textView?.visibility = View.VISIBLE
            textView?.text = itemView.resources.getString(R.string.photo)
        }

        override fun bind() {
            // The folder cell is reported to the listener through this id.
            itemView.id = R.id.folder
        }
    }

    inner class CameraViewHolder(itemView: View) : GalleryViewHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_camera_new))
            textView?.visibility = View.VISIBLE
            textView?.text = itemView.resources.getString(R.string.camera)
        }

        override fun bind() {
            // The camera cell is reported to the listener through this id.
            itemView.id = R.id.camera
        }
    }

    inner class SimpleStylesViewHolder(itemView: View) : GalleryViewHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_picture))
            textView?.visibility = View.VISIBLE
            textView?.text = itemView.resources.getString(R.string.simple_style)
        }

        override fun bind() {
            // This cell is reported through its id, just like the other button cells.
            itemView.id = R.id.simple_styles
        }
    }

    companion object {
    }
}
