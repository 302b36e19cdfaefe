/*
 * Shows a list of add-on packs for one category or pack type, filled from StickerListProvider,
 * with an optional native ad. setArguments reads the category, content type, ad switch and leading
 * long banner as soon as arguments are assigned. Each time the view reaches RESUMED, onViewCreated
 * waits for the package store's pack completion and then calls startLoadingIfSelected, which runs
 * setData and requests a native ad. setData submits the list, scrolls once to any requested pack
 * and recomputes whether some listed pack is neither installed nor downloaded; that flag backs the
 * download menu icon.
 */
package com.ixlevia.photostudio.visual.fragments

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.context.StudioLib
import com.ixlevia.posters.R
import com.ixlevia.photostudio.ads.AbstractAdNetwork
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.ListItem
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.StickerListProvider
import com.ixlevia.photostudio.utils.extensions.awaitPackCompletion
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.utils.packs.PackType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import events.DownloadEvent

class AddOnsSwipeyTabsFragment : BaseAddOnsFragment(),
    AbstractAdNetwork.NativeAdListener {
    /**
     * Read from ARG_CATEGORY, so a bundle without that key gives 0.
     */
    var category = 0
        private set
    /**
     * When null, the list is built by category; otherwise it is built by pack type for the current
     * category.
     */
    private var contentType: PackType? = null
    private var isNativeAdDisabled = false
    private var showStickerLongBanner = false
    private var isSelected = false
    private var isDownloadMenuIconVisible = false

    /**
     * -1 means no scroll is pending.
     */
    private var scrollToPackId = -1

    /**
     * The category picks the second argument of getItems, and any category not listed falls back
     * to 14; for example 400 gives 1 and 700 gives 14.
     */
    private fun getItemListByCategory(category: Int): List<ListItem> {
        return StickerListProvider.getInstance().getItems(category, when (category) {
            400 -> 1
            1000 -> 2
            200 -> 3
            100 -> 4
            300 -> 5
            1200 -> 7
            500 -> 8
            1500 -> 10
            1300 -> 11
            900 -> 12
            1400 -> 15
            600 -> 21
            else -> 14
        })
    }

    /**
     * Items whose packId is in the excluded set never count; an empty list gives false.
     */
    private fun containsNotInstalledPackages(contentItems: List<ContentItem<*>>): Boolean {
        return contentItems.any { it.packId !in arrayOf(R.id.specialPackItem, 0, -11, -10) && !it.isInstalled && !PackDownloadFacade.getInstance().isPackDownloaded(it.packId)}
    }

    private fun getItemListByContentType(contentType: PackType): List<ListItem> {
        val items = StickerListProvider.getInstance().getPackItems(category, contentType)
        if (showStickerLongBanner) {
            val listItems = mutableListOf<ListItem>()
            // Added first, so the banner sits at position 0 ahead of the pack items.
            listItems.add(ListItem.LongBannerItem(R.id.longBannerItem))
            listItems.addAll(items)
            return listItems
        }
        return items
    }

    private fun setData() {
        val items = contentType?.let { getItemListByContentType(it) } ?: getItemListByCategory(category)
        // An unchanged list is not resubmitted, which relies on ListItem equality, but an empty
        // list is always resubmitted.
        if (items.isEmpty() || items != addOnsAdapter.items) {
            if (isNativeAdDisabled || !ActivityTracker.canShowNativeAd()) {
                addOnsAdapter.disableAds()
            }

            addOnsAdapter.submitItems(items)
            scrollToPackId(scrollToPackId)
            // Reset only after a submit, so later refreshes with the same list do not scroll
            // again.
            scrollToPackId = -1
        }
        // Runs on every call, even when the list was left as it was.
        refresh()
        checkCanShowDownloadMenuIcon()
    }

    override fun onUninstallFinished(packId: Int) {
        super.onUninstallFinished(packId)
        checkCanShowDownloadMenuIcon()
    }

    override fun onDownloadStopped(event: DownloadEvent) {
        contentType?.let {
            // Reloads the list by pack type only for smart effects or stickers whose pack the
            // store reports as available; the base handling runs afterwards in either case.
            if (StudioLib.getPackageStore().isPackAvailable(event.packId) &&
                (PackType.isSmartEffects(it) || PackType.isStickers(it))) {
                val dataByPackType = StickerListProvider.getInstance().getPackItems(category, it)
                addOnsAdapter.submitItems(dataByPackType)
            }
        }

        super.onDownloadStopped(event)
    }

    override fun onNativeAdLoaded(nativeAd: Any?) {
        if (StudioLib.getRemoteConfig().getBoolean("NATIVE_ADS_STATS")) {
            StudioLib.logEventPairs("NativeAd", arrayOf("result", "addons_loaded"))
        }

        // The 200 ms delay outlives the call, and the fragment may be detached by then, so isAdded
        // is checked before touching the adapter.
        lifecycleScope.launch {
            delay(200)
            if (!isAdded) return@launch
            addOnsAdapter.showAd(nativeAd)
        }
    }

    override fun onNativeAdFailedToLoad() {
        if (StudioLib.getRemoteConfig().getBoolean("NATIVE_ADS_STATS")) {
            StudioLib.logEventPairs("NativeAd", arrayOf("result", "addons_failed"))
        }

        lifecycleScope.launch {
            delay(200)
            if (!isAdded) return@launch
            // Null is passed to the adapter when loading failed.
            addOnsAdapter.showAd(null)
        }
    }

    private fun setupContentType(params: Bundle) {
        val contentTypeId = params.getInt(ARG_CONTENT_TYPE, -1)
        // A missing key gives -1, and like any unlisted id it returns early, leaving contentType
        // unchanged.
        contentType = when (contentTypeId) {
            1 -> PackType.effects
            19 -> PackType.frames_border
            3 -> PackType.frames
            10 -> PackType.brush
            11 -> PackType.smartEffects
            21 -> PackType.videoEffects
            2 -> PackType.pipEffects
            4 -> PackType.stickers
            else -> return
        }
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // Null arguments leave every field at its previous value.
        args?.let { params ->
            isNativeAdDisabled = params.getBoolean(ARG_DISABLE_NATIVE_AD)
            setupContentType(params)
            category = params.getInt(ARG_CATEGORY)
            showStickerLongBanner = params.getBoolean(ARG_SHOW_STICKER_LONG_BANNER)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation only isSelected is restored and the scroll target is not read again, so
        // the scroll happens on first creation only.
        if (savedInstanceState != null) {
            isSelected = savedInstanceState.getBoolean(IS_SELECTED)
        } else if (arguments != null) {
            scrollToPackId = requireArguments().getInt(SCROLL_TO_PACK_ID, -1)
        }
        // Compact mode covers categories 1800 through 1898 inclusive.
        addOnsAdapter.setCompactMode(category in 1800..1898)
        viewLifecycleOwner.lifecycleScope.launch {
            // The block is cancelled when the view leaves RESUMED and starts again on the next
            // resume, so the data is reloaded after each resume once awaitPackCompletion returns.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                with(StudioLib.getPackageStore()) {
                    awaitPackCompletion()
                    startLoadingIfSelected()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(IS_SELECTED, isSelected)
    }

    fun removeCustomView() {
        // Removes the adapter item whose id is -101.
        addOnsAdapter.removeItemById(-101)
    }

    fun startLoadingIfSelected() {
        setData()
        // The ad is requested only when the arguments allow it and ActivityTracker permits, with
        // this fragment receiving the result callbacks.
        if (!isNativeAdDisabled && ActivityTracker.canShowNativeAd()) {
            ActivityTracker.loadNativeAd(requireActivity(), 0, this)
        }
    }

    private fun checkCanShowDownloadMenuIcon(contentItems: List<ContentItem<*>>) {
        val shouldShowIcon = containsNotInstalledPackages(contentItems)

        if (shouldShowIcon != isDownloadMenuIconVisible) {
            isDownloadMenuIconVisible = shouldShowIcon
        }

        // The activity is checked because this runs in a launched coroutine and the fragment
        // may have detached. The menu is invalidated even when visibility did not change.
        if (activity != null) requireActivity().invalidateOptionsMenu()
    }

    /**
     * Only PackItem entries are kept, so banner and ad items never count toward the icon check.
     */
    val packageList: List<ContentItem<*>>
        get() = addOnsAdapter.items.filterIsInstance<ListItem.PackItem>().map { it.pack }

    fun checkCanShowDownloadMenuIcon() {
        // Runs on the fragment's lifecycleScope, so nothing runs once that lifecycle is destroyed.
        lifecycleScope.launch {
            checkCanShowDownloadMenuIcon(packageList)
        }
    }

    fun shouldShowDownloadMenuIcon() = isDownloadMenuIconVisible

    /**
     * The next check overwrites whatever value is set here.
     */
    fun setDownloadMenuIconVisible(shouldShowDownloadMenuIcon: Boolean) {
        isDownloadMenuIconVisible = shouldShowDownloadMenuIcon
    }

    companion object {
        const val ARG_CATEGORY = "ARG_CATEGORY"
        const val SCROLL_TO_PACK_ID = "SCROLL_TO_PACK_ID"
        private const val ARG_CONTENT_TYPE = "ARG_CONTENT_TYPE"
        private const val ARG_SHOW_APPS_BANNERS = "ARG_SHOW_APPS_BANNERS"
        private const val ARG_DISABLE_NATIVE_AD = "ARG_DISABLE_NATIVE_AD"
        private const val ARG_SHOW_STICKER_LONG_BANNER = "ARG_SHOW_STICKER_LONG_BANNER"
        private const val IS_SELECTED = "IS_SELECTED"

        /**
         * The content type id is stored only when non-null; without it setupContentType reads -1
         * and leaves contentType null.
         */
        @JvmStatic
        fun createBundle(
            contentType: PackType?,
            category: Int,
            showAppsBanners: Boolean,
            disableNativeAd: Boolean,
            showStickerLongBanner: Boolean,
            isCollection: Boolean
        ): Bundle {
            return Bundle().apply {
                putInt(ARG_CATEGORY, category)
                putBoolean(ARG_SHOW_APPS_BANNERS, showAppsBanners)

                contentType?.let { putInt(ARG_CONTENT_TYPE, it.id) }

                putBoolean(ARG_DISABLE_NATIVE_AD, disableNativeAd)
                putBoolean(ARG_SHOW_STICKER_LONG_BANNER, showStickerLongBanner)
                // Stored under a literal key that setArguments does not read.
                putBoolean("ARG_IS_COLLECTION_LIST", isCollection)
            }
        }

        fun newInstance(
            contentType: PackType?,
            category: Int,
            showAppsBanners: Boolean,
            disableNativeAd: Boolean,
            showStickerLongBanner: Boolean,
            isCollection: Boolean = false): AddOnsSwipeyTabsFragment {
            return AddOnsSwipeyTabsFragment().apply {
                // Assigning arguments calls the setArguments override, so the fields are parsed
                // here, before the fragment is attached.
                arguments = createBundle(contentType, category, showAppsBanners, disableNativeAd, showStickerLongBanner, isCollection)
            }
        }

        fun newInstance(bundle: Bundle): AddOnsSwipeyTabsFragment {
            return AddOnsSwipeyTabsFragment().apply {
                // The bundle is passed as is, so the caller must supply the ARG_ keys that
                // setArguments reads.
                arguments = bundle
            }
        }
    }
}
