/*
 * Shows a grid that mixes the user's gallery photos, registered as custom textures, with the style
 * packages of one category, subcategory or the recent list, and reports which one the user picks.
 * onViewCreated reads the arguments, builds the adapter, starts observing the view model's merged
 * albums and then runs the storage permission flow, whose callback loads the photos. Each
 * non-empty emission adds unknown photos to TextureRepository, hands the adapter textures in photo
 * order, fills the packages once and restores or applies the selection. addCustomPhoto sets
 * insertedPhotoPath so that the next emission selects and reports that photo's texture. selectedId
 * and textureId hold the current pick, and the adapter callbacks keep at most one of them set.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapters.PhotosWithSimpleStylesAdapter
import app.ui.callbacks.ValueChangeListener
import app.context.StudioLib
import posters.config.Category
import com.ixlevia.photostudio.data.Miniature
import com.ixlevia.photostudio.utils.activity_result_api.StoragePermissionHandler
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.db.RecentPhotoEntity
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.RecentStyleStore
import com.ixlevia.posters.viewmodel.GalleryViewModel

class PhotosWithSimpleStylesFragment :
    FragmentWithTopAdBanner(R.layout.fragment_simple_style_content) {

    private var onValueChangedListener: ValueChangeListener? = null
    private var itemSelectedListener: SimpleStylesCoreFragment.BackgroundSelectionListener? = null
    private var photosAdapter: PhotosWithSimpleStylesAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * -1 means no package is selected. onTextureSelected resets it, and onPackageSelected resets
     * textureId, so only one of the two marks the current pick.
     */
    private var selectedId = -1
    private var textureId: Int = -1
    private var manageLayout: ConstraintLayout? = null

    /**
     * Path of a photo just passed to addCustomPhoto. An empty string means nothing is pending, and
     * it is cleared after every non-empty emission, so a photo is reported only once.
     */
    private var insertedPhotoPath = ""

    private val viewModel: GalleryViewModel by viewModels()

    // Shows the "manage" panel only when storage access is granted, then loads the photos
    private val permissions = StoragePermissionHandler(this, 11000) {
        val hasPermissions = PermissionUtils.hasStoragePermissions(requireContext())
        manageLayout?.apply {
            visibility = if (hasPermissions) View.VISIBLE else View.GONE
        }
        viewModel.loadAllPhotos()
    }

    /**
     * The listener stored here is not a click listener: it receives onBackgroundPicked,
     * onSelectionCleared and onCloseRequested from the adapter callbacks.
     */
    fun setOnClickListener(listener: SimpleStylesCoreFragment.BackgroundSelectionListener) {
        itemSelectedListener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements ValueChangeListener gets texture ids; otherwise those
        // reports are dropped.
        if (context is ValueChangeListener) {
            onValueChangedListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        onValueChangedListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the fragment has no arguments. newInstance always writes both ints, and
        // Bundle.getInt returns 0 for a missing key.
        selectedId = arguments?.getInt(SELECTED_ID_KEY)!!
        textureId = arguments?.getInt(TEXTURE_ID)!!
        val category = arguments?.getString(CATEGORY_KEY)
        val subcategory = arguments?.getString(SUBCATEGORY_KEY)

        manageLayout = view.findViewById(R.id.manageLayout)

        // The button skips the pre-check and starts the request directly. The same callback then
        // refreshes the panel and reloads the photos.
        view.findViewById<AppCompatButton>(R.id.btn_manage).setOnClickListener {
            permissions.launchWithoutPermissionCheck()
        }

        setupRecyclerView(view)

        // A null list fills only the packages. An empty list changes nothing and leaves the
        // progress bar visible.
        viewModel.mergedAlbums.observe(viewLifecycleOwner) { items ->
            items?.let { photos ->
                if (photos.isNotEmpty()) {
                    val textures =
                        TextureRepository.getInstance().getSortedTextures(false, false)
                    var selectedTextureId = -1
                    // Register every photo that is not yet known as a texture
                    for (photo in photos) {
                        val existsInState = if (textures.isEmpty()) {
                            false
                        } else {
                            textures.any {
                                it.filePath == photo?.photoPath
                            }
                        }

                        if (!existsInState) {
                            // This local shadows the textureId field, which the loop never
                            // changes. The id comes back from addCustomTexture.
                            val textureId =
                                TextureRepository.getInstance().addCustomTexture(photo?.photoPath, photo?.photoUri)

                            // Only the photo that came from addCustomPhoto is reported to the host
                            // and remembered for selection.
                            if (photo?.photoPath == insertedPhotoPath) {
                                onValueChangedListener?.onIntValueChanged(textureId, ValueType.TEXTURE)
                                selectedTextureId = textureId
                            }
                        }
                    }

                    // The repository is read again so that textures added above are included. The
                    // textures are then put in photo order, and photos with no matching texture
                    // are dropped. Example: photos [a, b] and textures [b, a, c] give [a, b].
                    val selectedPaths = photos.map { it?.photoPath }
                    val sortedTextures = TextureRepository.getInstance().getSortedTextures(false, false)
                    val updatedTextures = selectedPaths.mapNotNull { path ->
                        sortedTextures.firstOrNull { it != null && path != null && it.filePath == path }
                    }
                    photosAdapter?.setTextures(updatedTextures)
                    // Packages are set only while the adapter has no items, so later emissions
                    // update textures alone.
                    if (photosAdapter?.items.isNullOrEmpty()) {
                        photosAdapter?.setPackages(prepareData(category, subcategory))
                    }

                    // A freshly inserted photo takes precedence over the selection restored from
                    // the arguments or from earlier taps.
                    if (selectedTextureId != -1) {
                        photosAdapter?.selectTexture(selectedTextureId)
                    } else {
                        preselectItem()
                    }

                    insertedPhotoPath = ""
                    view.findViewById<View>(R.id.progressBar).visibility = View.GONE
                }
            } ?: run {
                if (photosAdapter?.items.isNullOrEmpty()) {
                    photosAdapter?.setPackages(prepareData(category, subcategory))
                    view.findViewById<View>(R.id.progressBar).visibility = View.GONE
                    preselectItem()
                }
            }
        }

        loadData()
    }

    fun addCustomPhoto(photo: RecentPhotoEntity) {
        viewModel.addPhoto(photo)
        insertedPhotoPath = photo.photoPath
    }

    /**
     * The guard keeps the permission launch from running unless the fragment is attached to its
     * host.
     */
    private fun loadData() {
        if (isAdded) {
            permissions.launchWithPermissionCheck()
        }
    }

    /**
     * A null category gives an empty list. A null subcategory lists the whole category, "recent"
     * lists recent styles, and any other value lists that subcategory's ids.
     */
    private fun prepareData(category: String?, subcategory: String?): List<AppPackage> {
        val packages = mutableListOf<AppPackage>()
        category?.let {
            if (subcategory == null) {
                packages.addAll(prepareCategoryTab(category))
            } else {
                if (subcategory == "recent") {
                    packages.addAll(prepareRecentTab())
                } else {
                    packages.addAll(prepareSubcategoryTab(category, subcategory))
                }
            }
        }
        return packages
    }

    private fun prepareRecentTab(): List<AppPackage> {
        val appPackages = mutableListOf<AppPackage>()
        // The list is sorted ascending by addedDate and then reversed, so the newest comes first.
        // Example: dates 1, 3, 2 become 3, 2, 1.
        val recentStyles =
            App.profileStore.styles.sortedWith(RecentStyleComparator()).reversed()
        for (recentStyle in recentStyles) {
            val appPackage = StudioLib.getPacksStore().getPack(recentStyle.styleId)
            // Lookups that return something other than an AppPackage are skipped, so the list can
            // be shorter than the list of recent styles.
            if (appPackage is AppPackage) {
                appPackages.add(appPackage)
            }
        }
        return appPackages
    }

    private class RecentStyleComparator : Comparator<RecentStyleStore.RecentStyle> {
        override fun compare(style1: RecentStyleStore.RecentStyle, style2: RecentStyleStore.RecentStyle): Int {
            // compareValues orders null before non-null, so after the reversal, styles with a null
            // date end up last.
            return compareValues(style1.addedDate, style2.addedDate)
        }
    }

    private fun prepareSubcategoryTab(category: String, subcategory: String): List<AppPackage> {
        val packages = mutableListOf<AppPackage>()
        val cat = App.getSettings().getCategory(category)
        // The first subcategory whose name matches is used. An unknown category or subcategory
        // leaves the list empty.
        val scat = cat?.subcategories?.firstOrNull { it.name == subcategory }
        scat?.ids?.let {
            for (i in it) {
                val pack = StudioLib.getPacksStore().getPack(i)
                if (pack is AppPackage) {
                    packages.add(pack)
                }
            }
        }
        return packages
    }

    private fun prepareCategoryTab(category: String): List<AppPackage> {
        val packages = mutableListOf<AppPackage>()
        val cat: Category? = App.getSettings().getCategory(category)
        cat?.ids?.let {
            for (i in it) {
                val pack = StudioLib.getPacksStore().getPack(i)
                if (pack is AppPackage) {
                    packages.add(pack)
                }
            }
        }
        return packages
    }

    private fun preselectItem() {
        // A texture id counts only when it is above 0. Otherwise any package id other than -1 is
        // selected. Example: textureId 0 with selectedId 5 selects package 5.
        if (textureId > 0) {
            photosAdapter?.selectTexture(textureId)
        } else {
            if (selectedId != -1) {
                photosAdapter?.selectPackage(selectedId)
            }
        }
    }

    private fun setupRecyclerView(view: View) {
        // Integer division, so any leftover pixels are not given to the cells.
        val columnsNumber = resources.getInteger(R.integer.grid_columns_count)
        // Example: 1080 px wide with 3 columns gives a cell size of 360 px.
        val columnWidth = resources.displayMetrics.widthPixels / columnsNumber
        photosAdapter = PhotosWithSimpleStylesAdapter().apply {
            setListener(object : PhotosWithSimpleStylesAdapter.GalleryListener {
                override fun onFolderSelected() {
                    // Tapping the folder item does something only when the host is EditorActivity.
                    if (context is EditorActivity) {
                        (context as EditorActivity).openGallery()
                    }
                }

                override fun onPackageSelected(style: AppPackage) {
                    // Picking a package clears the texture pick and passes the package id to the
                    // background listener.
                    textureId = -1
                    selectedId = style.packId
                    itemSelectedListener?.onBackgroundPicked(style.packId)
                }

                override fun onTextureSelected(texture: Miniature) {
                    // Picking a texture clears the package pick, tells the background listener to
                    // clear its selection and reports the texture id to the host.
                    textureId = texture.id
                    selectedId = -1
                    itemSelectedListener?.onSelectionCleared()
                    onValueChangedListener?.onIntValueChanged(texture.id, ValueType.TEXTURE)
                }

                // The adapter's clear event reaches the background listener as a close request.
                override fun onSelectionCleared() {
                    itemSelectedListener?.onCloseRequested()
                }
            })
            setCellSize(columnWidth)
        }

        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            // The grid reads the same column count that was used for the cell size, so each cell
            // spans one column of the screen width.
            layoutManager = GridLayoutManager(
                context,
                resources.getInteger(R.integer.grid_columns_count)
            )
            adapter = photosAdapter
        }
    }

    companion object {

        const val TAG = "PhotosWithSimpleStylesFragment"

        const val CATEGORY_KEY = "CATEGORY_KEY"
        const val SUBCATEGORY_KEY = "SUBCATEGORY_KEY"
        const val SELECTED_ID_KEY = "SELECTED_STYLE_KEY"
        const val TEXTURE_ID = "TEXTURE_ID"

        @JvmStatic
        fun newInstance(category: String, subcategory: String?, selectedId: Int, textureId: Int) =
            PhotosWithSimpleStylesFragment().apply {
                arguments = Bundle().apply {
                    putString(CATEGORY_KEY, category)
                    putString(SUBCATEGORY_KEY, subcategory)
                    putInt(SELECTED_ID_KEY, selectedId)
                    putInt(TEXTURE_ID, textureId)
                }
            }
    }

}
