package com.ixlevia.posters.ui.view

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.ResourceUtils as FileUtils
import com.ixlevia.posters.R
import app.posters.model.GalleryMedia as GalleryItemMedia
import app.ui.adapters.AlbumListAdapter as AlbumsAdapter
import com.ixlevia.posters.viewmodel.AlbumsViewModel

/**
 * A dialog class for selecting an album containing media files.
 *
 * @param context The context of the dialog.
 * @param applyCallback The callback function to execute when the user clicks the positive button.
 * @param viewModel The view model that contains albums and their media files.
 * @param lifecycleOwner The lifecycle owner of the activity or fragment that contains this dialog.
 * @param showVideo Whether to show the album containing videos or not.
 */
class AlbumDialog private constructor(
    private val context: Context,
    private val applyCallback: AlbumsApplyCallback,
    private val viewModel: AlbumsViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val showVideo: Boolean
) {

    /**
     * Views are created during construction, before init builds and shows the dialog.
     */
    private val adapter = AlbumsAdapter(context)

    private val rootView: View = View.inflate(context, R.layout.albums_dialog, null)
    private val recyclerView: RecyclerView = rootView.findViewById<View>(R.id.recycler) as RecyclerView
    private val noAlbumsView: View = rootView.findViewById(R.id.no_albums)

    /**
     * Constructing the dialog also shows it, which is why the constructor is private and show() is
     * the entry point.
     */
    init {
        val titleView = View.inflate(context, android.R.layout.simple_list_item_1, null) as TextView

        var title = if (showVideo) {
            context.getString(R.string.photo) + "/" + context.getString(R.string.video) + " " + context.getString(R.string.albums_title)
        } else {
            context.getString(R.string.albums)
        }

        titleView.text = title
        titleView.isAllCaps = true
        titleView.setBackgroundColor(FileUtils.getThemeColor(context, R.attr.colorPrimary))

        val builder = AlertDialog.Builder(context)
        builder.setCustomTitle(titleView)
        builder.setView(rootView)
        builder.setNegativeButton(R.string.cancel) { di: DialogInterface, i: Int ->
            dismissDialog(di, i)
        }
        builder.setPositiveButton(R.string.ok) { di: DialogInterface, i: Int ->
            onPositiveClick(this, di, i)
        }
        val alert = builder.create()
        // Album observation and loading start only once the dialog is shown.
        alert.setOnShowListener { di: DialogInterface ->
            onShow(alert, this, di)
        }
        alert.show()
    }

    interface AlbumsApplyCallback {
        fun apply(results: List<String?>)
    }

    companion object {
        /**
         * Displays an AlbumDialog with the specified context, callback, view model, lifecycle owner, and showVideo flag.
         *
         * @param context The context of the dialog.
         * @param callback The callback function to execute when the user clicks the positive button.
         * @param viewModel The view model that contains albums and their media files.
         * @param lifecycleOwner The lifecycle owner of the activity or fragment that contains this dialog.
         * @param showVideo Whether to show the album containing videos or not.
         */
        fun show(
            context: Context,
            callback: AlbumsApplyCallback,
            viewModel: AlbumsViewModel,
            lifecycleOwner: LifecycleOwner,
            showVideo: Boolean
        ) {
            AlbumDialog(context, callback, viewModel, lifecycleOwner, showVideo)
        }

        /**
         * Every album's checked state is written back, including unchecked ones. Media from
         * checked albums is passed on newest first. With no albums the callback is skipped, but
         * the dialog is always dismissed.
         */
        private fun onPositiveClick(dialog: AlbumDialog, di: DialogInterface, i: Int) {
            if (dialog.adapter.itemCount > 0 && dialog.applyCallback != null) {
                val selectedAlbums = dialog.adapter.selectedStates
                val medias = mutableListOf<GalleryItemMedia>()

                for ((key, value) in selectedAlbums) {
                    key.setChecked(value)
                    if (value) {
                        medias.addAll(key.media)
                    }
                }

                if (medias.size > 1) {
                    medias.sortWith(AlbumDialogComparator())
                }

                val paths = mutableListOf<String?>()
                for (media in medias) {
                    // Throws NullPointerException if any selected media has no path.
                    paths.add(media.path!!)
                }

                dialog.applyCallback.apply(paths)
            }
            di.dismiss()
        }

        private fun dismissDialog(di: DialogInterface, i: Int) {
            di.dismiss()
        }

        private fun onShow(dlg: AlertDialog, dialog: AlbumDialog, di: DialogInterface) {
            // Falls back to the negative button so the shared button bar still gets its
            // background.
            val button = dlg.getButton(AlertDialog.BUTTON_POSITIVE) ?: dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
            if (button != null) {
                val parent = button.parent as ViewGroup
                parent.setBackgroundColor(FileUtils.getThemeColor(dlg.context, R.attr.colorPrimaryLite))
            }

            // Each emission replaces the adapter items and reattaches the layout manager and
            // adapter.
            dialog.viewModel.albums.observe(dialog.lifecycleOwner) { albums ->
                if (albums.isEmpty()) {
                    dialog.recyclerView.visibility = View.GONE
                    dialog.noAlbumsView.visibility = View.VISIBLE
                } else {
                    if (dialog.showVideo) {
                        dialog.adapter.setAlbums(albums)
                    } else {
                        // If no photo albums remain after filtering, the list stays visible with
                        // no rows instead of showing the no-albums view.
                        val photoAlbums = albums.filter { it.hasPhotos() }
                        dialog.adapter.setAlbums(photoAlbums)
                    }

                    dialog.recyclerView.layoutManager = LinearLayoutManager(dialog.context)
                    dialog.recyclerView.adapter = dialog.adapter

                    val size = dialog.context.resources.getDimensionPixelSize(R.dimen.album_list_item_height)
                    // Keeps room for at least three album rows.
                    dialog.rootView.minimumHeight = 3 * size
                }
            }

            // Called after the observer is registered, so the first loaded result is received.
            dialog.viewModel.reload()
        }
    }


    /**
     * Comparator for sorting media items in descending order of their timestamp.
     */
    private class AlbumDialogComparator : Comparator<GalleryItemMedia> {
        override fun compare(lhs: GalleryItemMedia, rhs: GalleryItemMedia): Int {
            // Arguments are swapped to sort by descending timestamp.
            return compareValues(rhs.date, lhs.date)
        }
    }
}
