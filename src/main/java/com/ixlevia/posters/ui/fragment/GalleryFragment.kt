/*
 * Shows a grid of gallery media, keeps one item highlighted as the selection, and reports what the
 * user picks to the host activity. Items flow from the activity-scoped GalleryViewModel's LiveData
 * into SingleSelectionGalleryAdapter. Taps come back through onItemClick, which either forwards
 * control tiles to the host's click listener or checks the item's URI off the main thread before
 * notifying MediaSelectedListener. Loading always goes through StoragePermissionHandler, whose
 * callback updates the manage layout and asks the view model to load. setupRecyclerView must run
 * before any observer or updateSelection touches the lateinit adapter.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.SingleSelectionGalleryAdapter
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.OnItemClickListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.activity_result_api.StoragePermissionHandler
import com.ixlevia.photostudio.utils.extensions.FilteredLiveData
import com.ixlevia.posters.R
import com.ixlevia.posters.data.GalleryItemType
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.viewmodel.GalleryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.posters.model.GalleryMedia

class GalleryFragment : FragmentWithTopAdBanner(R.layout.fragment_gallery), OnItemClickListener {
    lateinit var galleryAdapter: SingleSelectionGalleryAdapter
    var mediaSelectedListener: MediaSelectedListener? = null
    private var clickListener: View.OnClickListener? = null

    private val viewModel: GalleryViewModel by activityViewModels()
    private lateinit var recyclerView: RecyclerView
    private lateinit var manageLayout: ConstraintLayout
    /**
     * Runs when the permission flow finishes, whether or not access was granted: manageLayout is
     * shown only if storage permission is now held, and load() is called either way.
     */
    private val permissions = StoragePermissionHandler(this, 11000) {
        manageLayout.visibility = if (PermissionUtils.hasStoragePermission(requireContext())) View.VISIBLE else View.GONE
        viewModel.load()
    }

    private fun setupRecyclerView() {
        val columns = resources.getInteger(R.integer.grid_columns_count)
        val padding = 0
        // Cells are square and split the screen width evenly; for example, 1080 px across 3
        // columns gives 360 px icons, since padding subtracts nothing.
        val width = (resources.displayMetrics.widthPixels - padding) / columns
        galleryAdapter = SingleSelectionGalleryAdapter(
            selectedPath = viewModel.selectedPath,
            iconSize = width,
            showSimpleStyles = viewModel.isSimpleStylesAvaliable,
            showAddVideo = viewModel.isVideoAvaliable
        )
        galleryAdapter.setListener(this)
        // Starting with an empty list gives the grid a valid adapter state until albumsLiveData
        // first emits.
        galleryAdapter.setItems(emptyList())

        RecyclerLayoutUtils.setupGridWithSpacing(recyclerView, columns, padding)
        // With no item animator, list and selection updates redraw cells directly instead of
        // animating the changes.
        recyclerView.itemAnimator = null
        recyclerView.adapter = galleryAdapter
    }

    fun updateSelection(path: PhotoPath?) {
        // A null or empty path clears the highlight by passing an empty PhotoPath instead of null.
        if (path == null || path.isEmpty()) {
            galleryAdapter.setSelectedPath(PhotoPath.create(""))
        } else {
            galleryAdapter.setSelectedPath(path)
            // The selected file is not in the list yet: scan it and reload the gallery
            if (galleryAdapter.selectedPosition == -1 && !path.getPath().isNullOrEmpty()) {
                // The reload is skipped while a permission request is pending, because that
                // request's callback already calls load().
                MediaScannerConnection.scanFile(context, arrayOf<String>(path.path), null) { path, uri ->
                    if (!permissions.permissionRequestPending) loadData()
                }
            }
        }
    }

    fun loadData() {
        // Both the scan callback and onViewCreated call this, and the guard keeps the permission
        // check from running while the fragment is not attached.
        if (isAdded) {
            permissions.launchWithPermissionCheck()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each listener is optional; if the host implements neither interface, taps are handled
        // but nobody is notified.
        if (context is MediaSelectedListener) {
            mediaSelectedListener = context
        }

        if (context is View.OnClickListener) {
            clickListener = context
        }
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long): Boolean {
        when (view.id) {
            // Control tiles are not media, so their clicks go to the host unchanged and never
            // change the selection.
            R.id.camera, R.id.folder, R.id.album_setting, R.id.simple_styles, R.id.video -> clickListener?.onClick(view)
            else -> {
                val media = galleryAdapter.getItem(position)

                if (media is GalleryMedia) {
                    lifecycleScope.launch {
                        // A null URI counts as unavailable, so such items end in the toast below
                        // instead of a crash.
                        val available = withContext(Dispatchers.IO) {
                            media.uri != null && FileIOTools.checkUriAvailable(requireContext(), Uri.parse(media.uri!!))
                        }

                        if (available) {
                            if (media.mediaType == GalleryItemType.PHOTO) {
                                // Only photos move the highlight; other media types are reported
                                // without changing the selection.
                                val photoPath = PhotoPath.create(media.path!!, media.uri)
                                galleryAdapter.setSelectedPath(photoPath)
                                mediaSelectedListener?.onPhotoSelected(media.uri!!)
                            } else {
                                mediaSelectedListener?.onOtherMediaSelected(media.uri!!)
                            }
                        } else {
                            requireContext().showToast(R.string.cant_open_file)
                        }
                    }
                }
            }
        }
        // Every click is reported as consumed, including positions that are not GalleryMedia.
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view)
        manageLayout = view.findViewById(R.id.manageLayout)

        setupRecyclerView()

        viewModel.albumsLiveData.observe(viewLifecycleOwner) { items ->
            galleryAdapter.setItems(items)
            recyclerView.scrollToPosition(galleryAdapter.selectedPosition)
        }

        viewModel.showVideoLiveData.observe(viewLifecycleOwner) { galleryAdapter.showAddVideo = it }
        // Null emissions are filtered out, so updateSelection only sees non-null paths from here.
        FilteredLiveData(viewModel.selectedPathLiveData) { it != null }.observe(viewLifecycleOwner) { path -> updateSelection(path) }
        viewModel.showSimpleStylesLiveData.observe(viewLifecycleOwner) { galleryAdapter.setShowSimpleStyles(it) }

        view.findViewById<AppCompatButton>(R.id.btn_manage).setOnClickListener {
            // This button skips the "already granted" check and always starts the permission flow
            // again.
            permissions.launchWithoutPermissionCheck()
        }

        // Observers are registered first so the first load's results reach the adapter.
        loadData()
    }

    interface MediaSelectedListener {
        fun onPhotoSelected(uri: String)
        fun onOtherMediaSelected(uri: String)
    }

    companion object {
        const val TAG = "GalleryFragment"

        @JvmStatic
        fun newInstance(showAdBanner: Boolean): GalleryFragment {
            return GalleryFragment().apply {
                arguments = Bundle().apply {
                    // Storing the flag in arguments lets it survive fragment recreation.
                    putBoolean("ARG_SHOW_AD_BANNER", showAdBanner)
                }
            }
        }
    }
}
