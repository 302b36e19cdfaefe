/*
 * Shows a single-selection gallery where fixed header tiles (settings, camera, folder, and
 * optionally simple styles) come before photo and video media. Lists go through an
 * AsyncListDiffer, so counting, view types, getItem and binding read differ.currentList.
 * submittedList keeps the latest list handed to the differ, for the video and header toggles to
 * edit. selectedPosition comes from matching selectedPath against a list's media, and a selection
 * change repaints the old and new rows with a payload that only refreshes the check mark. Media
 * rows store their adapter position as the view id, which updateSelection compares with
 * selectedPosition and clicks report to the listener.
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
import app.ui.callbacks.OnItemClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.posters.R
import com.ixlevia.posters.data.GalleryItemType
import app.ui.diff.GalleryItemDiffCallback
import app.posters.model.CameraItem
import app.posters.model.FolderItem
import app.posters.model.GalleryItem
import app.posters.model.GalleryMedia
import app.posters.model.SettingsItem
import app.posters.model.SimpleStylesItem

class SingleSelectionGalleryAdapter(
    selectedPath: PhotoPath,
    val iconSize: Int,
    showSimpleStyles: Boolean,
    showAddVideo: Boolean,
) : RecyclerView.Adapter<SingleSelectionGalleryAdapter.BaseViewHolder>() {

    /**
     * Header tiles only, in display order; media never enter this list, and setItems puts a copy
     * of it in front of each new media list.
     */
    private val items = mutableListOf<GalleryItem>(
        SettingsItem(),
        CameraItem(),
        FolderItem()
    )
    private val differ = AsyncListDiffer<GalleryItem>(this, GalleryItemDiffCallback())

    /**
     * The list last submitted to the differ. currentList only matches it once its diff is applied.
     */
    private var submittedList: List<GalleryItem> = emptyList()

    /**
     * Index into the list last submitted, or into differ.currentList after setSelectedPath; -1
     * when no media matches selectedPath.
     */
    var selectedPosition: Int = -1
        private set
    private var selectedPath: PhotoPath = selectedPath
    private var showSimpleStyles = showSimpleStyles
    /**
     * Unfiltered media from the last setItems call, kept so that videos can be restored when
     * showAddVideo turns back on.
     */
    private var mediaItems: List<GalleryMedia>? = null
    var showAddVideo = showAddVideo
        set(value) {
            if (field != value) {
                field = value
                // Edits submittedList rather than currentList, so that a diff still being computed
                // is built on instead of replaced with older items.
                val oldItems = submittedList
                val newItems = oldItems.toMutableList()
                if (!value)
                    newItems.removeAll { it.type == GalleryItemType.VIDEO }
                else {
                    // Re-enabling drops all media and appends the full mediaItems list in its
                    // stored order. For example, headers plus 5 photos become headers plus 7 media
                    // if mediaItems holds 5 photos and 2 videos.
                    newItems.removeAll { it is GalleryMedia }
                    newItems.addAll(mediaItems.orEmpty())
                }
                submittedList = newItems
                differ.submitList(newItems)
                // The index is taken from newItems, which the differ may not have applied yet.
                selectedPosition = newItems.indexOfPath(selectedPath)
            }
        }

    private var listener: OnItemClickListener? = null

    init {
        if (showSimpleStyles) {
            items.add(SimpleStylesItem())
        }
    }

    fun setItems(itemList: List<GalleryMedia>) {
        selectedPosition = -1
        mediaItems = itemList
        // Headers are copied first, then media, and videos are filtered out when hidden. For
        // example, 3 headers and 10 media including 2 videos give 11 items with showAddVideo
        // false.
        val items = ArrayList<GalleryItem>()
        items.addAll(this.items)
        items.addAll(itemList)
        if (!showAddVideo) {
            items.removeAll { it.type == GalleryItemType.VIDEO }
        }
        selectedPosition = items.indexOfPath(selectedPath)
        selectedPosition = items.indexOfPath(selectedPath)
        submittedList = items
        differ.submitList(items)
    }

    /**
     * Reads currentList, so positions match the rows RecyclerView shows rather than submittedList.
     */
    fun getItem(position: Int): GalleryItem = differ.currentList[position]

    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    fun setSelectedPath(value: PhotoPath) {
        if (selectedPath == value) return

        selectedPath = value
        val previous = selectedPosition
        // Looked up in currentList because the notifications below address rows already on screen.
        selectedPosition = differ.currentList.indexOfPath(value)
        if (previous > -1)
            notifyItemChanged(previous, SELECTION_PAYLOAD)
        notifyItemChanged(selectedPosition, SELECTION_PAYLOAD)
    }

    /**
     * Swaps the header block at the start of the last submitted list. It assumes the first
     * oldHeaderItems.size entries are the previous headers. For example, 3 headers and 10 media
     * become 4 headers and 10 media (14 items) when this is enabled.
     */
    fun setShowSimpleStyles(showSimpleStyles: Boolean) {
        if (this.showSimpleStyles != showSimpleStyles) {
            // Snapshot of the headers before the change; its size says how many leading entries to
            // cut from the submitted list.
            val oldHeaderItems = items.toMutableList()
            if (showSimpleStyles) {
                // Finding and removing the tile through a new instance depends on
                // SimpleStylesItem's equals.
                if (items.contains(SimpleStylesItem())) {
                    this.showSimpleStyles = showSimpleStyles
                    return
                } else items.add(SimpleStylesItem())
            } else if (!items.remove(SimpleStylesItem())) {
                this.showSimpleStyles = showSimpleStyles
                return
            }

            // Replace the old header items at the start of the list with the updated ones
            val oldItems = submittedList
            // If the submitted list is shorter than the old header block, for instance when
            // nothing was submitted yet, the list is rebuilt from mediaItems instead; with no
            // media stored, nothing is submitted.
            if (oldItems.size < oldHeaderItems.size) {
                mediaItems?.let { setItems(it) }
                this.showSimpleStyles = showSimpleStyles
                return
            }
            val newItems = oldItems.toMutableList()
            newItems.subList(0, oldHeaderItems.size).clear()
            newItems.addAll(0, items)
            submittedList = newItems
            differ.submitList(newItems)
            selectedPosition = newItems.indexOfPath(selectedPath)
        }
        this.showSimpleStyles = showSimpleStyles
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: List<Any>) {
        // The payload path re-stamps a media row's id with its current position, since rows may
        // have shifted, then refreshes only the check mark.
        if (payloads.isEmpty()) onBindViewHolder(holder, position)
        else {
            if (holder is MediaViewHolder) holder.itemView.id = position
            holder.updateSelection()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val builder = when (viewType) {
            // Photo and video rows use the item layout with selection and video views; every other
            // type uses the button layout.
            GalleryItemType.VIDEO.ordinal, GalleryItemType.PHOTO.ordinal -> View.inflate(
                parent.context,
                R.layout.gallery_item_view,
                null
            )
            else -> View.inflate(parent.context, R.layout.gallery_button_view, null)
        }
        return when (viewType) {
            GalleryItemType.SETTINGS.ordinal -> SettingsViewHolder(builder)
            GalleryItemType.CAMERA.ordinal -> CameraViewHolder(builder)
            GalleryItemType.FOLDER.ordinal -> FolderViewHolder(builder)
            GalleryItemType.SIMPLE_STYLES.ordinal -> SimpleStylesViewHolder(builder)
            else -> MediaViewHolder(builder)
        }
    }

    override fun getItemCount(): Int = differ.currentList.size

    override fun getItemViewType(position: Int): Int {
        // The view type is the GalleryItemType ordinal, matched against the same ordinals in
        // onCreateViewHolder.
        return differ.currentList[position].type.ordinal
    }

    /**
     * Media match on an equal file path, or on an equal uri when the item has one; header items
     * never match.
     */
    private fun List<GalleryItem>.indexOfPath(path: PhotoPath): Int {
        forEachIndexed { index, item ->
            if (item is GalleryMedia && (item.path == path.path || (item.uri != null && item.uri == path.uri)))
                return index
        }
        return -1
    }

    open inner class BaseViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        /**
         * Declared nullable, so each holder guards its use with a safe call.
         */
        protected val textView: TextView? = itemView.findViewById(R.id.text_view)

        override fun onClick(v: View) {
            // Passes bindingAdapterPosition and the view id: an R.id constant for header tiles and
            // the row position for media.
            listener?.onItemClick(this@SingleSelectionGalleryAdapter, v, bindingAdapterPosition, v.id.toLong())
        }

        open fun bind(position: Int) {}

        open fun updateSelection() {}
    }


    inner class MediaViewHolder(itemView: View) : BaseViewHolder(itemView) {
        private val selectionView: AppCompatImageView =
            itemView.findViewById(R.id.selection_view)
        private val videoView: AppCompatImageView = itemView.findViewById(R.id.video_view)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The id is refreshed from the current position before reporting, in case the row
            // moved since its last bind.
            itemView.id = bindingAdapterPosition
            super.onClick(v)
        }

        override fun bind(position: Int) {
            itemView.id = position
            // Every type other than the four header types gets this holder, so the item is cast to
            // GalleryMedia.
            with(differ.currentList[position] as GalleryMedia) {
                videoView.visibility =
                    if (this.mediaType == GalleryItemType.VIDEO) View.VISIBLE else View.GONE
                Glide.with(itemView.context)
                    .load(this.uri?.let { uri -> Uri.parse(uri) } ?: this.path)
                    .apply(
                        RequestOptions()
                            .override(iconSize, iconSize)
                            .centerCrop()
                    )
                    .into(imageView)
                updateSelection()
            }
        }

        override fun updateSelection() {
            // Compares the position stored as the row id with selectedPosition; resource 0 clears
            // the check mark.
            if (itemView.id == selectedPosition)
                selectionView.setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ic_gallery_check
                    )
                )
            else
                selectionView.setImageResource(0)
        }
    }

    inner class CameraViewHolder(itemView: View) : BaseViewHolder(itemView) {
        init {
            // Header holders set their icon and label once in init, and bind only stamps the fixed
            // id used by click handling.
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.ic_camera_new
                )
            )
            textView?.run {
                visibility = View.VISIBLE
                text = itemView.resources.getString(R.string.camera)
            }
        }

        override fun bind(position: Int) {
            itemView.id = R.id.camera
        }
    }

    inner class SimpleStylesViewHolder(itemView: View) : BaseViewHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.ic_picture
                )
            )
            textView?.run {
                visibility = View.VISIBLE
                text = itemView.resources.getString(R.string.simple_style)
            }
        }

        override fun bind(position: Int) {
            itemView.id = R.id.simple_styles
        }
    }

    inner class FolderViewHolder(itemView: View) : BaseViewHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.ic_folder
                )
            )
            textView?.visibility = View.VISIBLE
        }

        override fun bind(position: Int) {
            itemView.id = R.id.folder
            // Built on each bind, so after a rebind the label follows showAddVideo: the photo
            // string alone, or followed by "/" and the video string.
            val videoString =
                if (showAddVideo) "/" + itemView.resources.getString(R.string.video) else ""
            textView?.text = itemView.resources.getString(R.string.photo) + videoString
        }
    }

    inner class SettingsViewHolder(itemView: View) : BaseViewHolder(itemView) {
        init {
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.ic_folder_setting
                )
            )
            textView?.run {
                visibility = View.VISIBLE
                text = itemView.resources.getString(R.string.albums_title)
            }
        }

        override fun bind(position: Int) {
            itemView.id = R.id.album_setting
        }
    }

    companion object {
        /**
         * Marker passed to notifyItemChanged; any non-empty payload list takes the selection-only
         * bind path.
         */
        private const val SELECTION_PAYLOAD = "SELECTION"
    }
}
