/*
 * Shows the device's photos in a grid and lets the user toggle them in and out of a selection list
 * that is shared with the host. Once storage permission is handled, the fragment shows or hides
 * the manage bar based on partial media access and loads the albums. The view model's items are
 * then filtered to photos and handed to the adapter. Taps on the camera, folder or album-setting
 * views go to the host's click listener. A tap on a media item first checks on the IO dispatcher
 * that the file still exists, then selects or deselects it and reports the change through
 * PhotoSelectionListener.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.posters.model.GalleryMedia
import app.ui.adapters.GalleryAdapter
import app.ui.callbacks.OnItemClickListener
import app.ui.decor.GridItemDecoration
import com.ixlevia.photostudio.data.PhotoEditor
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.utils.activity_result_api.StoragePermissionHandler
import com.ixlevia.posters.R
import com.ixlevia.posters.data.GalleryItemType
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.viewmodel.GalleryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MultipleSelectionGalleryFragment : Fragment(R.layout.fragment_gallery), OnItemClickListener {

    private lateinit var galleryAdapter: GalleryAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var manageLayout: ConstraintLayout
    private var clickListener: View.OnClickListener? = null

    private val viewModel: GalleryViewModel by viewModels()

    /**
     * Replaced by the argument list in onCreate and handed to the adapter in setupRecyclerView;
     * updateSelection later swaps both references together.
     */
    var selectedPathList: ArrayList<PhotoPath> = ArrayList()

    private var photoSelectedListener: PhotoSelectionListener? = null
    /**
     * The callback writes to manageLayout, so it relies on onViewCreated having assigned that view
     * before loadData or the manage button launches the handler.
     */
    private val permissions = StoragePermissionHandler(this, 11000) {
        manageLayout.visibility =
            if (PermissionUtils.hasPartialMediaAccess(requireContext())) View.VISIBLE else View.GONE
        viewModel.load()
    }

    interface PhotoSelectionListener {
        fun onPhotoAdded(path: PhotoPath)
        fun onPhotoRemoved(path: PhotoPath)
    }

    companion object {
        const val TAG = "GalleryFragment"
        private const val ARG_SELECTED_PHOTO_PATH = "ARG_SELECTED_PHOTO_PATH"

        @JvmStatic
        fun newInstance(selectedPathList: ArrayList<PhotoPath>): MultipleSelectionGalleryFragment {
            return MultipleSelectionGalleryFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_SELECTED_PHOTO_PATH, selectedPathList)
                }
            }
        }
    }

    /**
     * Each callback is taken only if the host implements that interface; otherwise the safe calls
     * below skip notification without error.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PhotoSelectionListener) {
            photoSelectedListener = context
        }
        if (context is View.OnClickListener) {
            clickListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The non-null assertion means arguments lacking this key throw here; newInstance
            // always puts the key.
            selectedPathList = it.getParcelableArrayList<PhotoPath>(ARG_SELECTED_PHOTO_PATH)!!
        }
    }

    private fun addPath(path: PhotoPath) {
        galleryAdapter.selectPath(path)
        photoSelectedListener?.onPhotoAdded(path)
    }

    private fun removePath(path: PhotoPath) {
        galleryAdapter.deselectPath(path)
        photoSelectedListener?.onPhotoRemoved(path)
    }

    private fun setupRecyclerView() {
        val columnCount = resources.getInteger(R.integer.grid_columns_count)
        val displayMetrics = resources.displayMetrics
        // Integer division gives each cell an equal share of the screen width, for example 1080 px
        // over 3 columns gives 360 px; any remainder is dropped.
        val columnWidth = displayMetrics.widthPixels / columnCount

        galleryAdapter = GalleryAdapter(selectedPathList, columnWidth).apply {
            itemClickListener = this@MultipleSelectionGalleryFragment
        }

        recyclerView.adapter = galleryAdapter
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, columnCount)
        // With no item animator, selection changes redraw in place without change animations.
        recyclerView.itemAnimator = null

        recyclerView.addItemDecoration(
            GridItemDecoration(
                recyclerView.resources.getDimensionPixelSize(R.dimen.grid_spacing)
            )
        )
    }

    /**
     * Always returns true, so every tap counts as handled, including media taps whose outcome is
     * decided later in the coroutine.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long): Boolean {
        when (view.id) {
            R.id.camera,
            R.id.folder,
            R.id.album_setting ->  {
                clickListener?.onClick(view)
                return true
            }
        }
        val item = galleryAdapter.getItem(position)

        if (item is GalleryMedia) {
            lifecycleScope.launch {
                // Check for availability of photo file, for example, was not deleted?
                val canProceed = withContext(Dispatchers.IO) {
                    PhotoEditor.checkFilePath(item.path)
                            || item.uri?.let { FileIOTools.checkUriAvailable(requireContext(), Uri.parse(it)) } == true
                }

                // An entry matches when its non-null URI or its non-null path equals the item's,
                // so items known by only one of them are still found.
                val selectedItem = galleryAdapter.selectedPathList.indexOfFirst {
                    (it.uri != null && it.uri == item.uri)
                            || (it.path != null && it.path == item.path)
                }

                // Deselecting does not depend on canProceed, so a file that has since been deleted
                // can still be removed. Only adding requires availability; otherwise a toast is
                // shown.
                if (selectedItem != -1) {
                    removePath(PhotoPath.of(item.path, item.uri))
                } else if (canProceed) {
                    addPath(PhotoPath.of(item.path, item.uri))
                } else {
                    requireContext().showToast(R.string.cant_open_file)
                }
            }
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recycler_view)
        manageLayout = view.findViewById(R.id.manageLayout)

        setupRecyclerView()

        viewModel.albumsLiveData.observe(viewLifecycleOwner) { items ->
            galleryAdapter.setItems(
                items.filter { it.mediaType == GalleryItemType.PHOTO }
            )
        }

        view.findViewById<AppCompatButton>(R.id.btn_manage).setOnClickListener {
            // Uses the handler's no-check launch, unlike loadData, which goes through the
            // permission check.
            permissions.launchWithoutPermissionCheck()
        }

        loadData()
    }

    fun loadData() {
        // Guards against calls from outside while the fragment is not attached, when
        // requireContext would throw.
        if (isAdded) {
            permissions.launchWithPermissionCheck()
        }
    }

    /**
     * Touches galleryAdapter, so it must not be called before onViewCreated has initialized it.
     */
    fun updateSelection(selectedPathList: ArrayList<PhotoPath>) {
        this.selectedPathList = selectedPathList
        galleryAdapter.selectedPathList = selectedPathList
    }
}
