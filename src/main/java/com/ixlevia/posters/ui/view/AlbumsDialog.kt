/*
 * Builds and shows a dialog listing media albums for multi-selection; on OK it gathers the media
 * of every checked album, sorts them newest first and hands their paths to the callback. Instances
 * are created only through show, and the init block builds and shows the dialog at once. Album
 * data comes from the view model's LiveData, which is observed only while the dialog is showing
 * and is reloaded each time it is shown. updateList fills the adapter and, when video is off,
 * keeps only albums that have photos.
 */
package com.ixlevia.posters.ui.view

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.posters.model.AlbumInfo
import app.posters.model.GalleryMedia
import app.ui.adapters.AlbumListAdapter
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.viewmodel.AlbumsViewModel

/**
 * The instance is not returned to the caller; the dialog's listeners capture the fields below.
 */
class AlbumsDialog private constructor(
    private val context: Context,
    private val callback: AlbumsApplyCallback,
    private val viewModel: AlbumsViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val showVideo: Boolean) {

    private val adapter = AlbumListAdapter(context)
    private val dialogView = View.inflate(context, R.layout.albums_dialog, null)
    private val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recycler)
    private val noAlbumsView = dialogView.findViewById<View>(R.id.no_albums)
    /**
     * Held in a field so that the same observer instance can be removed again on dismiss.
     */
    private val albumsObserver = Observer<List<AlbumInfo>> { updateList(it) }


    init {
        val title = View.inflate(context, android.R.layout.simple_list_item_1, null) as TextView
        // With showVideo the title joins the photo and video strings with a slash, followed by the
        // albums title; otherwise it is just the albums string.
        val albumsTitle = if (showVideo) "${context.getString(R.string.photo)}/${context.getString(R.string.video)} ${context.getString(R.string.albums_title)}" else context.getString(R.string.albums)
        title.text = albumsTitle
        title.isAllCaps = true

        title.setBackgroundColor(CommonUtils.getThemeColor(context, R.attr.colorPrimary))

        val albumsDialog = AlertDialog.Builder(context)
            .setCustomTitle(title)
            .setView(dialogView)
            .setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                if (adapter.itemCount > 0 && callback != null) {
                    val selectedList = mutableListOf<GalleryMedia>()
                    for (entry in adapter.selectedStates) {
                        val album = entry.key
                        val isSelected = entry.value
                        // Each album's selection from the adapter is written back onto the album
                        // itself, selected or not.
                        album.setChecked(isSelected)
                        if (isSelected) {
                            val mediaList = album.media
                            selectedList.addAll(mediaList)
                        }
                    }

                    // Lists of zero or one entry are already in order, so sorting is skipped.
                    if (selectedList.size > 1)
                        selectedList.sortWith(AlbumEntryComparator())
                    val path = mutableListOf<String>()
                    for (entry in selectedList) {
                        // A selected media entry with a null path throws here before the callback
                        // runs.
                        path.add(entry.path!!)
                    }

                    callback.onAlbumsApplied(path)
                }
                dialog.dismiss()
            }
            .create()

        // Albums are observed and reloaded only once the dialog is showing; the observer is
        // removed when the dialog is dismissed.
        albumsDialog.setOnShowListener {
            // The button bar is found through the positive button, falling back to the negative
            // one; if neither exists, no background is set.
            val button = albumsDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            ?: albumsDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            button?.let { btn ->
                val buttonParent = btn.parent as ViewGroup
                buttonParent.setBackgroundColor(CommonUtils.getThemeColor(albumsDialog.context, R.attr.colorPrimaryLite))
            }
            // Observing before reload means the reloaded list reaches updateList.
            viewModel.albums.observe(lifecycleOwner, albumsObserver)

            viewModel.reload()

        }
        albumsDialog.setOnDismissListener {
            viewModel.albums.removeObserver(albumsObserver)
        }
        albumsDialog.show()
    }

    /**
     * An empty list shows the no-albums view instead of the list.
     */
    private fun updateList(list: List<AlbumInfo>) {
        if (list.isEmpty()) {
            recyclerView.visibility = View.GONE
            noAlbumsView.visibility = View.VISIBLE
        } else {
            if (showVideo)
                adapter.setAlbums(list)
            else {
                val filteredList = mutableListOf<AlbumInfo>()
                for (album in list) {
                    // Without video, albums with no photos are dropped, for example an album
                    // holding only videos.
                    if (album.hasPhotos())
                        filteredList.add(album)
                }
                adapter.setAlbums(filteredList)
                if (filteredList.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    noAlbumsView.visibility = View.VISIBLE
                }
            }
            // The layout manager and adapter are assigned again on every update.
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter

            val height = context.resources.getDimensionPixelSize(R.dimen.album_list_item_height)
            // Sets the dialog's minimum height to three list rows.
            dialogView.minimumHeight = height * 3
        }
    }


    /**
     * Orders media by date descending by swapping the arguments: dates 5 and 9 give 9 first;
     * compareValues treats a null date as smallest, so undated media go last.
     */
    private class AlbumEntryComparator : Comparator<GalleryMedia> {
        override fun compare(entry1: GalleryMedia, entry2: GalleryMedia) =
            compareValues(entry2.date, entry1.date)
    }

    /**
     * Receives the selected paths already sorted newest first.
     */
    interface AlbumsApplyCallback {
        fun onAlbumsApplied(photoList: List<String>)
    }

    companion object {

        fun show(context: Context, callback: AlbumsApplyCallback, viewModel: AlbumsViewModel, lifecycleOwner: LifecycleOwner, showVideo: Boolean) {
            AlbumsDialog(context, callback, viewModel, lifecycleOwner, showVideo)
        }
    }
}
