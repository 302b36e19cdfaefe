/*
 * Shows a two-column staggered grid of packages taken from the pack store, using either an
 * explicit list of pack IDs or a category SKU with an optional tag name. onCreateView builds the
 * adapter before the RecyclerView so the grid can attach it. onViewCreated then fills the grid
 * from the fragment arguments, and filterWithTag can replace the contents later. While the
 * fragment is started, favourites events cause every item to be rebound with a payload. For
 * NEW_TYPE, packages are shown in descending packId order.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.PackageListAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import app.context.StudioLib
import app.ui.decor.StaggeredSpaceItemDecoration
import events.FavouritesChangedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class GeneralStyleGridFragment : Fragment() {
    private var recyclerView: RecyclerView? = null
    private var styleAdapter: PackageListAdapter? = null

    private fun setupAdapter() {
        // The hosting activity must implement View.OnClickListener, or the cast throws; the
        // long-click listener is optional and stays null when the activity does not implement it.
        styleAdapter = PackageListAdapter(requireActivity()).apply {
            selectable = true
            itemClickListener = requireActivity() as View.OnClickListener

            val actualLongClickListener =
                if (requireActivity() is View.OnLongClickListener) {
                    requireActivity() as View.OnLongClickListener
                } else {
                    null
                }

            itemLongClickListener = actualLongClickListener
        }
    }

    private fun setupRecyclerView(view: View) {
        // If the layout has no R.id.recycler view, recyclerView stays null and the later safe
        // calls on it do nothing.
        recyclerView = view.findViewById<RecyclerView?>(R.id.recycler)?.apply {
            layoutManager = StaggeredGridLayoutManager(
                2,
                StaggeredGridLayoutManager.VERTICAL
            )

            addItemDecoration(
                StaggeredSpaceItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.stagger_spacing)
                )
            )

            // With no item animator, replacing the list or rebinding favourites runs without add,
            // remove or change animations.
            itemAnimator = null

            // This relies on setupAdapter having run first; otherwise the grid would get a null
            // adapter.
            adapter = styleAdapter
        }
    }

    /**
     * Replaces the grid contents for a tag chosen after creation. Before onCreateView has run the
     * adapter is null, so the call only reads data. The ALL_CATEGORY id takes the category's
     * styleIds, falling back from settings to the cache group. IDs with no matching AppPackage are
     * dropped.
     */
    fun filterWithTag(tag: Tag) {
        val categorySku = arguments?.getString(CATEGORY_SKU) ?: ""

        val packages: List<AppPackage> =
            if (tag.id == PackRepository.ALL_CATEGORY) {
                // ALL_CATEGORY means show all packages from this category
                val category = App.getSettings().getCategory(categorySku)
                    ?: App.getCacheStore().getGroup(categorySku)

                category?.styleIds
                    .orEmpty()
                    .mapNotNull { packageId ->
                        StudioLib.getPacksStore().getPack(packageId) as? AppPackage
                    }
            } else {
                // Filter by specific tag
                val isVideo = tag.id.contains("video", ignoreCase = true)

                tag.packs
                    .filter { packageId -> StudioLib.getPacksStore().getPack(packageId) != null }
                    .map { packageId ->
                        (StudioLib.getPacksStore().getPack(packageId) as AppPackage).apply {
                            flagOverride = isVideo
                        }
                    }
            }

        // Bundle.getInt returns 0 when the key is absent, so fragments from newInstanceWithPacks
        // read 0 here and keep their given order.
        val fragmentType = arguments?.getInt(FRAGMENT_TYPE) ?: POPULAR_TYPE

        if (fragmentType == NEW_TYPE) {
            // For example, packIds 3, 7 and 5 are shown as 7, 5, 3.
            styleAdapter?.setPackages(packages.sortedByDescending { it.packId })
        } else {
            styleAdapter?.setPackages(packages)
        }

        // After a new filter the grid returns to the top instead of keeping the old scroll offset.
        recyclerView?.layoutManager?.scrollToPosition(0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_styles_grid, container, false)

        setupAdapter()
        setupRecyclerView(view)

        return view
    }

    /**
     * Only delivered between onStart and onStop, while the fragment is registered.
     */
    @Subscribe
    fun onFavouritesChangedEvent(event: FavouritesChangedEvent) {
        updateFavoritesStatus()
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with onStop, because EventBus rejects a second register of the
        // same subscriber.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val categorySku = arguments?.getString(CATEGORY_SKU) ?: ""
        val fragmentType = arguments?.getInt(FRAGMENT_TYPE) ?: POPULAR_TYPE

        // Get selected tag name from arguments (if any)
        val selectedTagName = arguments?.getString(SELECTED_TAG, "")

        // Check if we have explicit packs IDs
        val packsIds = arguments?.getIntArray(PACKS_IDS)?.toList()

        // Non-empty pack IDs take priority over the SKU. With neither, the grid is empty.
        val packages: List<AppPackage> = when {
            // Priority: Use explicit packs IDs if provided
            !packsIds.isNullOrEmpty() -> {
                packsIds.mapNotNull { packageId ->
                    StudioLib.getPacksStore().getPack(packageId) as? AppPackage
                }
            }

            // Fallback: Use category SKU
            categorySku.isNotEmpty() -> {
                // If a tag is selected, filter by that tag
                if (!selectedTagName.isNullOrEmpty()) {
                    // Unlike filterWithTag, the tag is matched by name here, and the video check
                    // uses that name. An unknown name gives an empty list rather than the whole
                    // category.
                    val isVideo = selectedTagName.contains("video", ignoreCase = true)
                    val settingsCategory = App.getSettings().getCategory(categorySku)
                    settingsCategory?.tags
                        ?.firstOrNull { it.name == selectedTagName }
                        ?.ids
                        ?.filter { packageId -> StudioLib.getPacksStore().getPack(packageId) != null }
                        ?.map { packageId ->
                            (StudioLib.getPacksStore().getPack(packageId) as AppPackage).apply {
                                flagOverride = isVideo
                            }
                        }
                        ?: emptyList()
                } else {
                    // No tag selected - show all packages in this category
                    val category = App.getSettings().getCategory(categorySku)
                        ?: App.getCacheStore().getGroup(categorySku)
                    // This uses the same settings-then-cache lookup as the ALL_CATEGORY case in
                    // filterWithTag.
                    category?.styleIds
                        .orEmpty()
                        .mapNotNull { packageId ->
                            StudioLib.getPacksStore().getPack(packageId) as? AppPackage
                        }
                }
            }

            // No data provided
            else -> emptyList()
        }

        if (fragmentType == NEW_TYPE) {
            styleAdapter?.setPackages(packages.sortedByDescending { it.packId })
        } else {
            styleAdapter?.setPackages(packages)
        }
    }

    /**
     * The payload lets the adapter update only the favourite state of each item. When itemCount is
     * 0 the range is empty and nothing is rebound.
     */
    fun updateFavoritesStatus() {
        styleAdapter?.let {
            it.notifyItemRangeChanged(0, it.itemCount, "FAVORITES_UPDATE_PAYLOAD")
        }
    }

    companion object {
        private const val CATEGORY_SKU = "CATEGORY_SKU"
        private const val SELECTED_TAG = "SELECTED_TAG"
        private const val FRAGMENT_TYPE = "FRAGMENT_TYPE"
        private const val PACKS_IDS = "PACKS_IDS"
        /**
         * These values are only compared with FRAGMENT_TYPE; any value other than NEW_TYPE keeps
         * the list in source order.
         */
        const val POPULAR_TYPE: Int = 0x3EC
        const val NEW_TYPE: Int = 0x3EB

        /**
         * selectedTag may be null or empty, in which case the whole category is shown.
         */
        fun newInstance(categorySku: String, fragmentType: Int, selectedTag: String?): GeneralStyleGridFragment {
            val args = Bundle().apply {
                putString(CATEGORY_SKU, categorySku)
                putString(SELECTED_TAG, selectedTag)
                putInt(FRAGMENT_TYPE, fragmentType)
            }

            return GeneralStyleGridFragment().apply {
                arguments = args
            }
        }

        /**
         * Create fragment with a specific list of pack IDs.
         */
        fun newInstanceWithPacks(packsIds: List<Int>): GeneralStyleGridFragment {
            // No SKU is stored here, so filterWithTag on such a fragment looks up an empty SKU for
            // the ALL_CATEGORY case.
            val args = Bundle().apply {
                putIntArray(PACKS_IDS, packsIds.toIntArray())
            }

            return GeneralStyleGridFragment().apply {
                arguments = args
            }
        }
    }
}
