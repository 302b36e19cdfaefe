/*
 * Shows a gallery grid that starts with fixed button entries (settings, camera, folder and, when
 * enabled, simple styles) followed by photo and video items. The shown list is diffed off the main
 * thread by an AsyncListDiffer. setItemList, setShowSimpleStyles and setShowVideo each build a new
 * list, store it as submittedList, submit it, and recompute selectedPosition by matching the
 * selected PhotoPath against each media item's path or uri. Selection changes are sent as a
 * SELECTION payload, so only the check mark is redrawn. Clicks reach the listener with the view
 * id, which is a fixed resource id for buttons and the current position for media.
 */
package com.ixlevia.posters.ui.adapter

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.posters.R
import com.ixlevia.posters.data.GalleryItem
import com.ixlevia.posters.data.GalleryItemCamera
import com.ixlevia.posters.data.GalleryItemFolder
import com.ixlevia.posters.data.GalleryItemMedia
import com.ixlevia.posters.data.GalleryItemSettings
import com.ixlevia.posters.data.GalleryItemSimpleStyles
import com.ixlevia.posters.data.GalleryItemType
import app.ui.diff.GalleryItemDiffCallback
import listeners.OnItemClickListener

class GalleryAdapter(
    selectedPath: PhotoPath,
    val iconSize: Int,
    private var showSimpleStyles: Boolean,
    private var showVideo: Boolean
) : RecyclerView.Adapter<GalleryAdapter.ItemHolder>() {

    private var selectedPath: PhotoPath = selectedPath
    /**
     * -1 means no media item matches selectedPath. The index refers to the last built list, which
     * the differ may not have applied yet.
     */
    private var selectedPosition = -1

    private var itemClickListener: OnItemClickListener? = null
    /**
     * These are the leading entries of every list built here, in this order.
     */
    private val items = mutableListOf<GalleryItem>(GalleryItemSettings(), GalleryItemCamera(), GalleryItemFolder())

    init {
        // The simple styles button is appended after folder only when it is enabled at
        // construction.
        if (showSimpleStyles) items.add(GalleryItemSimpleStyles())
    }

    /**
     * The differ owns the list actually displayed. getItem, getItemCount and binding all read its
     * currentList.
     */
    private val differ = AsyncListDiffer(this, GalleryItemDiffCallback())

    /**
     * The list last submitted to the differ. currentList only matches it once its diff is applied.
     */
    private var submittedList: List<GalleryItem> = emptyList()

    /**
     * Media items are appended after the fixed entries. For example, 3 fixed entries and 5 media
     * give media positions 3 to 7. When showVideo is false, VIDEO items are filtered out before
     * the selection is looked up.
     */
    fun setItemList(itemList: List<GalleryItemMedia>) {
        selectedPosition = -1
        val newList = mutableListOf<GalleryItem>()
        newList.addAll(items)
        newList.addAll(itemList)
        if (!showVideo) {
            newList.removeAll { it.type == GalleryItemType.VIDEO }
        }
        selectedPosition = findItemIndex(newList, selectedPath)
        submittedList = newList
        differ.submitList(newList)
    }

    /**
     * A media item matches by file path, or by uri when the item has one. Fixed entries never
     * match, and no match gives -1.
     */
    private fun findItemIndex(list: List<GalleryItem>, path: PhotoPath) = list.indexOfFirst {
        it is GalleryItemMedia && (it.path == path.getPath() || (it.uri != null && it.uri == path.getUri()))
    }

    /**
     * The view type is the enum ordinal, which onCreateViewHolder maps back to a holder class.
     */
    override fun getItemViewType(position: Int) = differ.currentList[position].type.ordinal

    fun getItem(position: Int): GalleryItem = differ.currentList[position]

    fun getSelectedPosition(): Int = selectedPosition

    fun isShowVideo(): Boolean = showVideo

    override fun getItemCount(): Int = differ.currentList.size

    /**
     * An equal path returns with no refresh. Otherwise both the previous and the new rows get a
     * SELECTION payload, and their check marks are redrawn through updateSelection.
     */
    fun setSelectedPath(value: PhotoPath) {
        if (selectedPath == value) return
        selectedPath = value
        val prevSelected = selectedPosition
        selectedPosition = findItemIndex(differ.currentList, value)
        if (prevSelected > -1) notifyItemChanged(prevSelected, SELECTION)
        notifyItemChanged(selectedPosition, SELECTION)
    }

    /**
     * Example: with 3 fixed entries, enabling simple styles snapshots 3, appends a fourth, cuts
     * the first 3 from submittedList and inserts all 4. Enabling when the entry is already
     * present, or disabling when it is absent, only updates the flag.
     */
    fun setShowSimpleStyles(value: Boolean) {
        if (showSimpleStyles != value) {
            // Snapshot taken before items changes, so its size gives how many leading fixed
            // entries to cut from the last submitted list.
            val oldItems = items.toMutableList()
            val removeItem = GalleryItemSimpleStyles()
            if (value) {
                if (items.contains(removeItem)) {
                    showSimpleStyles = value
                    return
                }
                items.add(GalleryItemSimpleStyles())
            } else if (!items.remove(removeItem)) {
                showSimpleStyles = value
                return
            }
            // Replace the leading fixed items of the last submitted list with the updated ones.
            // Before the first list there are none: setItemList adds the updated items.
            if (submittedList.isEmpty()) {
                showSimpleStyles = value
                return
            }
            val mutableList = submittedList.toMutableList()
            mutableList.subList(0, oldItems.size).clear()
            mutableList.addAll(0, items)
            submittedList = mutableList
            differ.submitList(mutableList)
            // Media positions shift by one when the button is added or removed, so the selection
            // is looked up again.
            selectedPosition = findItemIndex(mutableList, selectedPath)
        }
        showSimpleStyles = value
    }

    fun setShowVideo(value: Boolean) {
        if (showVideo != value) {
            showVideo = value
            val list = submittedList.toMutableList()
            // Turning video back on resubmits the last submitted list unchanged. Video items come
            // back only with the next setItemList.
            if (!value) list.removeAll { it.type == GalleryItemType.VIDEO }
            submittedList = list
            differ.submitList(list)
            // Removing videos shifts later media positions, so the selected index is recomputed
            // against the new list.
            selectedPosition = findItemIndex(list, selectedPath)
        }
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.bind(position)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int, payloads: MutableList<Any>) {
        // Only SELECTION is ever sent as a payload, so any payload means just the selection needs
        // refreshing. A media item that a diff moved was not rebound, so its position is stored
        // anew.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if (holder is MediaHolder) holder.itemView.id = position
            holder.updateSelection()
        }
    }

    /**
     * Photo and video share the media layout, and every other type uses the button layout. Any
     * view type not listed gets a MediaHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val itemView = if (viewType == GalleryItemType.PHOTO.ordinal || viewType == GalleryItemType.VIDEO.ordinal) {
            View.inflate(parent.context, R.layout.gallery_item_view, null)
        } else View.inflate(parent.context, R.layout.gallery_button_view, null)
        return when (viewType) {
            GalleryItemType.SETTINGS.ordinal -> SettingsHolder(itemView)
            GalleryItemType.CAMERA.ordinal -> CameraHolder(itemView)
            GalleryItemType.FOLDER.ordinal -> FolderHolder(itemView)
            GalleryItemType.SIMPLE_STYLES.ordinal -> SimpleStylesHolder(itemView)
            else -> MediaHolder(itemView)
        }
    }

    fun setItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    /**
     * The icon and label are fixed, so they are set once in init. bind only sets the id that the
     * click callback reports.
     */
    inner class SimpleStylesHolder(itemView: View) : ItemHolder(itemView) {

        init {
            val context = itemView.context
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_picture))
            textView?.visibility = View.VISIBLE
            textView?.text = itemView.resources.getString(R.string.simple_style)
        }

        override fun bind(position: Int) {
            itemView.id = R.id.simple_styles
        }

    }

    inner class FolderHolder(itemView: View) : ItemHolder(itemView) {

        init {
            val context = itemView.context
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder))
            textView?.visibility = View.VISIBLE
        }

        /**
         * The label reads "photo" or "photo/video", depending on isShowVideo at bind time.
         */
        override fun bind(position: Int) {
            itemView.id = R.id.folder

            val videoString = if (isShowVideo()) {
                "/" + itemView.resources.getString(R.string.video)
            } else ""
            textView?.text = itemView.resources.getString(R.string.photo) + videoString
        }
    }

    inner class CameraHolder(itemView: View) : ItemHolder(itemView) {

        init {
            val context = itemView.context
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_camera_new))
            textView?.visibility = View.VISIBLE
            textView?.text = itemView.resources.getString(R.string.camera)
        }

        override fun bind(position: Int) {
            itemView.id = R.id.camera
        }
    }

    inner class SettingsHolder(itemView: View) : ItemHolder(itemView) {

        init {
            val context = itemView.context
            itemView.setOnClickListener(this)
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder_setting))
            textView?.visibility = View.VISIBLE
            textView?.text = itemView.resources.getString(R.string.albums_title)
        }

        override fun bind(position: Int) {
            itemView.id = R.id.album_setting
        }
    }


    inner class MediaHolder(itemView: View) : ItemHolder(itemView) {
        private val selectionView = itemView.findViewById<AppCompatImageView>(R.id.selection_view)
        private val videoView = itemView.findViewById<AppCompatImageView>(R.id.video_view)
        init {
            itemView.setOnClickListener(this)
        }

        /**
         * The id is reset to the current adapter position before notifying. A row moved by a diff
         * may still carry the position it was last bound at.
         */
        override fun onClick(v: View) {
            itemView.id = adapterPosition
            super.onClick(v)
        }

        override fun bind(position: Int) {
            itemView.id = position
            // The cast relies on PHOTO and VIDEO view types being used only for GalleryItemMedia
            // entries.
            val item = differ.currentList[position] as GalleryItemMedia
            videoView.visibility = if (item.mediaType == GalleryItemType.VIDEO) View.VISIBLE else View.GONE
            // A uri, when present, is loaded in preference to the file path. Glide scales the
            // image to an iconSize square.
            val img = if (item.uri != null) Uri.parse(item.uri!!)
            else item.path
            Glide.with(itemView.context)
                .load(img)
                .apply(RequestOptions().override(iconSize, iconSize).d())
                .into(imageView)
            updateSelection()
        }

        /**
         * The stored id is the row's position, so it is compared directly with selectedPosition.
         */
        override fun updateSelection() {
            if (itemView.id == getSelectedPosition()) {
                selectionView.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_gallery_check))
            } else selectionView.setImageResource(0)
        }
    }

     /**
      * Base holder for all rows. textView is nullable because the lookup yields null in a layout
      * without text_view.
      */
     open inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        protected val textView: TextView? = itemView.findViewById(R.id.text_view)

        open fun bind(position: Int) {
        }

        open fun updateSelection() {

        }

        override fun onClick(v: View) {
            // For buttons the id is a fixed resource id set in bind. For media it is the current
            // position.
            itemClickListener?.onItemClick(this@GalleryAdapter, v, adapterPosition, v.id)
        }
    }

    companion object {
        /**
         * The payload marker that tells onBindViewHolder to refresh only the selection.
         */
        private const val SELECTION = "SELECTION"
    }
}
