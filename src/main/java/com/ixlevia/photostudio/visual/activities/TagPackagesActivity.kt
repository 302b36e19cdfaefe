/*
 * Shows a grid of content packs for one tag or for an explicit pack-id list, and lets the user
 * filter it by pack type, open a pack's content dialog, download or buy packs, and return a chosen
 * item to the caller. The pack list is loaded in a coroutine in onCreate after the pack manager
 * finishes loading. allPacks holds the loaded list; visiblePacks is the filtered subset that
 * drives the adapter, the "download all" menu item and the bulk download. Download progress
 * arrives as EventBus events while the screen is started and becomes per-row payload updates.
 * finish() puts the selected sticker id or item list into the result, depending on packType.
 */
package com.ixlevia.photostudio.visual.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Pair
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView

import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import app.dalrotec.list.ItemListAdapter
import app.dalrotec.list.SelectableAdapter

import app.billing.BillingFactory
import app.billing.BillingProvider

import com.ixlevia.posters.R
import ui.binding.RecyclerPanelBinding as ActivityTagPackagesBinding
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.ListItem
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.lazyNone as unsafeLazy
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.StickerListProvider
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.PackageListUtils
import com.ixlevia.photostudio.utils.ThemeManager
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.activity_result_api.TakePhotoHandler
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.photostudio.utils.extensions.awaitPackCompletion
import com.ixlevia.photostudio.utils.packs.PackMarker
import com.ixlevia.photostudio.utils.packs.PackType
import com.ixlevia.photostudio.visual.components.AddOnsDirectAction
import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PackElement
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.photostudio.visual.fragments.StickersFragment

import com.ixlevia.posters.utils.GridSpacingDecoration

import events.DownloadEvent

import app.packs.install.PackInstallManager

import java.util.Arrays

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import app.listeners.BillingListener
import app.listeners.PositionListener

import logging.Logger

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.context.StudioLib

/**
 * Screen listing a tag's packs; it acts as the pack-action target, the billing provider, the
 * install-status listener and its own menu provider.
 */
open class TagPackagesActivity : AppCompatActivity(), AddOnsDirectAction, BillingListener, PositionListener,
    BillingProvider, PackInstallManager.InstallStatusListener, OnRecyclerViewItemClickListener, MenuProvider {

    private val createdTime = System.currentTimeMillis()

    /**
     * View binding for the toolbar, the pack grid `list` and the empty-state `title`.
     */
    private val binding by ActivityViewBinding(this, ActivityTagPackagesBinding::inflate)

    /**
     * Pack type set from the intent's FROM_* flags; null shows every type and is the only case
     * that makes the filter action visible.
     */
    private var packType: PackType? = null

    private var selectedIds: ArrayList<Int>? = null

    private var packContentDialog: PackContentDialog? = null

    /**
     * Passed to the pack dialog as both "continue" button flags, except for packs of type 5.
     */
    private var showContinueActions = false
    /**
     * Whether the pack dialog closes by itself after a successful download; content type 5 always
     * overrides this to false.
     */
    private var dismissContentDialogOnDownload = false
    /**
     * Set when a pack dialog is shown and toggled in downloadOrBuyAction; when a download finishes
     * with this set, onPositionChanged runs for that pack and the flag is cleared.
     */
    private var pendingDownloadFinish = false
    /**
     * Cached result of hasUninstalledPacksNow(), read by onPrepareMenu to show "download all".
     */
    private var hasNotInstalledPacks = false

    private var tagTitle: String? = null
    private var menuIcon: Drawable? = null
    private var packInstallManager: PackInstallManager? = null
    private var billingManager: BillingManager? = null

    /**
     * Counts buy/download requests made through downloadOrBuyAction; it goes into the back-press
     * analytics event.
     */
    private var purchaseCount: Int = 0
    /**
     * True after "download all" has run and false again after any failed download; it picks the
     * analytics value logged on back press.
     */
    private var installedFromTag: Boolean = false
    /**
     * Pack-type ids in the same order as the filter titles, so filterStates[i] selects
     * tagPackIds[i].
     */
    private var tagPackIds: List<Int>? = null

    private var filterListView: ListView? = null
    private var selectAllView: CheckedTextView? = null
    /**
     * Survives recreation through the "PACK_ID" state key and goes into the bundle passed with an
     * imported picture.
     */
    private var selectedPackId = -1

    /**
     * Every pack loaded for the tag or id list, already narrowed to packType when one is set; the
     * filter dialog counts and filters from this list.
     */
    private val allPacks: MutableList<ContentItem<*>> = ArrayList()
    /**
     * The subset currently shown; downloadAllPacks and hasUninstalledPacksNow read this list, not
     * allPacks.
     */
    private val visiblePacks: MutableList<ContentItem<*>> = ArrayList()

    /**
     * Built on first use so the click listener is set before the recycler gets it in initRecycler.
     */
    private val adapter: ItemListAdapter by unsafeLazy {
        ItemListAdapter(this@TagPackagesActivity).also { it.setClickListener(this@TagPackagesActivity) }
    }

    /**
     * Committed filter selection, one flag per type title; it changes only on OK, on Default or
     * through the select-all toggle.
     */
    private var checkedStates = BooleanArray(0)
    /**
     * Working copy edited inside the filter dialog; the dismiss listener copies checkedStates back
     * over it, so unconfirmed changes are discarded.
     */
    private var filterStates = BooleanArray(0)

    /**
     * Chosen sticker id, -1 while none is chosen; finish() returns it for brush packs.
     */
    private var stickerId = -1

    /**
     * Picture picker; only the first returned URI is imported, and an empty result does nothing.
     */
    private val packSource = PickPictureHandler(this, 102, false, false) { uriList ->
        if (uriList.isNotEmpty()) {
            importFromUri(uriList[0])
        }
    }
    private val takePhotoHandler = TakePhotoHandler(this, 100) { importFromUri(it) }

    /**
     * Theme and orientation are set before any view is built; the async block then needs the pack
     * manager loaded before it resolves the tag, the pack list and the filter arrays.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applyCurrentTheme(this)
        CommonUtils.lockOrientation(this)
        // With Lifecycle.State.RESUMED, the menu items exist only while the activity is resumed.
        addMenuProvider(this, this, Lifecycle.State.RESUMED)
        savedInstanceState?.let {
            selectedPackId = savedInstanceState.getInt("PACK_ID", -1) }
        readIntentExtras()
        menuIcon = ContextCompat.getDrawable(this, R.drawable.ic_filter)
        initRecycler()
        registerBackCallback()
        // The steps below run after onCreate returns, so the grid is empty and the toolbar unset
        // until the pack manager's loading completes.
        lifecycleScope.launch {
            val packManager = StudioLib.getPackManager()
            packManager.awaitPackCompletion()
            val tag = getTagFromIntent()
            // The tag's display name comes first, then the TITLE extra, then an empty string, so
            // the toolbar never gets a null title.
            tagTitle = tag?.displayName ?: getTitleFromIntent() ?: ""
            setupToolbar()
            if (tag != null) {
                loadPackList(tag)
            } else {
                // With no tag found, the pack ids come from the PACKS_LIST extra; an absent extra
                // yields an empty grid.
                filterPacks(getPacksFromIntent())
            }
            hasNotInstalledPacks = hasUninstalledPacksNow()
            val typeTitles = packManager.getTypeTitles(resources)
            // Both filter arrays are sized by the number of type titles and start all-true, which
            // means every type is selected.
            checkedStates = BooleanArray(typeTitles.size)
            filterStates = BooleanArray(typeTitles.size)
            tagPackIds = StudioLib.getPackManager().getVisibleTypes()
            Arrays.fill(checkedStates, true)
            Arrays.fill(filterStates, true)
            notifyAdapter(visiblePacks)
            // Recomputed after the list is filled so the "download all" item matches the loaded
            // packs.
            invalidateMenuState(hasUninstalledPacksNow())
        }
    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop, so progress sent while stopped is
        // not applied to rows.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        ActivityTracker.animatePromoBadge(this)
        ActivityTracker.notifyActivityResumed(this)
        // The install manager is fetched again on each resume and this activity is added as its
        // install listener; onDestroy removes the listener.
        PackInstallManager.attachActivity(this).also { packInstallManager = it }.also { it.addInstallListener(this) }
        invalidateMenuState(hasUninstalledPacksNow())
        // Purchases are not queried for premium users or when the remote USE_IAP flag is off.
        if (StudioLib.isPremium() || !StudioLib.getRemoteConfig().getBoolean("USE_IAP")) {
            return
        }
        // Purchases are queried only if a billing manager has already been created through
        // getBillingManager() and reports ready.
        billingManager?.let { if (it.isReady()) it.queryPurchases() }
    }

    override fun onPause() {
        ActivityTracker.notifyActivityPaused(this)
        ActivityTracker.clearPromoBadge(this)
        super.onPause()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        packInstallManager?.removeInstallListener(this)
        super.onDestroy()
        // The billing connection is closed after the superclass teardown; nothing happens if no
        // manager was ever created.
        billingManager?.disconnect()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("PACK_ID", selectedPackId)
    }

    /**
     * Hands the picked or captured picture to the storage helper, together with the selected pack
     * id under "SELECTED_PACK_ID".
     */
    private fun importFromUri(uri: Uri) {
        val bundle = Bundle()
        bundle.putInt("SELECTED_PACK_ID", selectedPackId)
        StudioLib.getStorageHelper().openUri(this, uri, bundle)
    }

    /**
     * The first FROM_* flag set wins, in the order listed; for example FROM_STICKERS and
     * FROM_EFFECTS together give stickers.
     */
    private fun readIntentExtras() {
        val extras = intent.extras ?: return
        showContinueActions = extras.getBoolean("SHOW_PACK_CONTINUE_ACTIONS", false)
        dismissContentDialogOnDownload = extras.getBoolean("DISMISS_CONTENT_DIALOG_ON_SUCCESSFUL_DOWNLOAD", false)
        packType = when {
            extras.getBoolean("FROM_STICKERS") -> PackType.stickers
            extras.getBoolean("FROM_SMART_EFFECTS") -> PackType.smartEffects
            extras.getBoolean("FROM_EFFECTS") -> PackType.effects
            extras.getBoolean("FROM_FRAMES") -> PackType.frames
            extras.getBoolean("FROM_FRAMES_BORDER") -> PackType.frames_border
            extras.getBoolean("FROM_PIP_EFFECTS") -> PackType.pipEffects
            extras.getBoolean("FROM_BRUSH") -> PackType.brush
            else -> null
        }
    }

    private fun initRecycler() {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Clears the adapter when the activity is destroyed so the RecyclerView stops
                // holding it.
                binding.list.adapter = null
            }
        })
        val spacing = resources.getDimensionPixelSize(R.dimen.pack_grid_spacing)
        val spanCount = resources.getInteger(R.integer.sticker_columns)
        binding.list.apply {
            layoutManager = GridLayoutManager(context, spanCount)
            addItemDecoration(GridSpacingDecoration(spanCount, spacing, false))
            setHasFixedSize(true)
            // Zero add/remove/move durations and no change animations make list refreshes and
            // progress payloads redraw rows in place.
            itemAnimator!!.addDuration = 0L
            itemAnimator!!.removeDuration = 0L
            itemAnimator!!.moveDuration = 0L
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = this@TagPackagesActivity.adapter
            // Resets the scroll to the top once the first layout is ready to draw.
            doOnPreDraw { scrollToPosition(0) }
        }
    }

    /**
     * Back press is consumed by this callback, so the activity closes only through the finish()
     * call below.
     */
    private fun registerBackCallback() {
        onBackPressedDispatcher.addCallback(this) {
            ActivityTracker.notifyActivityResumed(this@TagPackagesActivity)
            // With a fragment shown in R.id.fragmentContainer, back only pops it and restores this screen's
            // toolbar. It does not finish the activity.
            if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) != null) {
                supportFragmentManager.popBackStack()
                setupToolbar()
            } else {
                // The event's count value is a fixed string after "download all", the
                // purchase-path count when it is positive, and "-1" otherwise.
                if (installedFromTag) {
                    StudioLib.logEventPairs("Install packs on tag screen", arrayOf("count", "1111"))
                } else {
                    if (purchaseCount > 0) {
                        StudioLib.logEventPairs("Install packs on tag screen", arrayOf("count", purchaseCount.toString()))
                    } else {
                        StudioLib.logEventPairs("Install packs on tag screen", arrayOf("count", "-1"))
                    }
                }
                finish()
            }
        }
    }

    /**
     * Called again after a fragment is popped, because the fragment may have replaced the
     * toolbar's title or action bar.
     */
    private fun setupToolbar() {
        val bar = binding.toolbar
        setSupportActionBar(bar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = tagTitle
            setDisplayShowTitleEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_toolbar_back_arrow_black)
        }
    }

    /**
     * Keeps only ids the pack manager reports as available packages, loads their items, drops
     * packs not of packType when one is set, then shows everything that remains.
     */
    private fun filterPacks(packIds: List<Int>) {
        val packManager = StudioLib.getPackManager()
        val allowedPackIds =
            PackageListUtils.filterAvailable(packIds, packManager.getAvailablePackIds(), false)
        allPacks.clear()
        val packs = packManager.getPacks(allowedPackIds)
        allPacks += packs
        packType?.let {
            // An iterator is used so packs can be removed during the scan; with packType null,
            // nothing is removed.
            val iterator = allPacks.iterator()
            val packsOfType = packManager.getPackIdsOfType(it.id)
            while (iterator.hasNext()) {
                if (!packsOfType.contains(iterator.next().packId)) {
                    iterator.remove()
                }
            }
        }
        visiblePacks.clear()
        visiblePacks += allPacks
    }

    /**
     * Items with content type 21 become video-effect rows and all others become pack rows; clicks
     * take a different path for each row kind.
     */
    private fun notifyAdapter(items: List<ContentItem<*>>) {
        val itemsList = mutableListOf<ListItem>().apply {
            items.forEach {
                when (it.contentType) {
                    21 -> add(ListItem.VideoEffectItem(it))
                    else -> add(ListItem.PackItem(it))
                }
            }
        }
        adapter.submitItems(itemsList)
    }

    /**
     * Keeps the select-all box consistent with filterStates: a checked box unchecks when any type
     * is off, and an unchecked box checks only when every type is on. Example: [true,false,true]
     * with the box checked leaves it unchecked.
     */
    private fun syncSelectAllState() {
        if (selectAllView!!.isChecked) {
            filterStates
                .firstOrNull { !it }
                ?.let { selectAllView!!.isChecked = false }
        } else {
            selectAllView!!.isChecked = filterStates.none { !it }
        }
    }

    /**
     * Pushes filterStates into the dialog's list view checkmarks; filterListView must already be
     * set by setupFilterList.
     */
    private fun syncFilterChecks() {
        for (i in filterStates.indices) {
            filterListView!!.setItemChecked(i, filterStates[i])
        }
    }

    /**
     * Stores the flag first because onPrepareMenu reads it when the menu is rebuilt.
     */
    private fun invalidateMenuState(hasNotInstalled: Boolean) {
        hasNotInstalledPacks = hasNotInstalled
        runOnUiThread { invalidateOptionsMenu() }
    }

    override fun onPrepareMenu(menu: Menu) {
        // The filter item is made visible only when no packType was given; otherwise its
        // visibility is left as the menu resource defines it.
        menu.findItem(R.id.action_filter)?.takeIf { packType == null }?.isVisible = true
        // "download all" needs at least one uninstalled visible pack and no fragment shown over
        // the list.
        menu.findItem(R.id.menu_download_all)?.isVisible =
            hasNotInstalledPacks && supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        this.menuInflater.inflate(R.menu.tag_pack_menu, menu)
        // The same Drawable is kept in menuIcon so tintMenuIcon can recolor the toolbar icon
        // later.
        menu.findItem(R.id.action_filter).icon = menuIcon
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                // Toolbar up goes through the back callback, so it pops a shown fragment before it
                // closes the activity.
                onBackPressedDispatcher.onBackPressed()
            }
            R.id.action_filter -> showFilterDialog()
            R.id.menu_download_all -> {
                if (CommonUtils.isInternetAvailable(this)) {
                    showDownloadAllDialog()
                } else {
                    showInfoDialog()
                }
            }
        }
        // Returns false for every item, including the ones handled here.
        return false
    }

    /**
     * The list and select-all views must be bound before syncFilterChecks, which uses
     * filterListView.
     */
    private fun showFilterDialog() {
        val view = View.inflate(this, R.layout.dialog_filters, null)
        setupFilterList(view.findViewById(R.id.list))
        setupSelectAll(view.findViewById(R.id.all))
        syncFilterChecks()
        // OK applies filterStates; Default selects every type and applies that; dismissal, which
        // follows either button, copies checkedStates back over filterStates.
        AlertDialog.Builder(this)
            .setView(view)
            .setPositiveButton(R.string.ok) { _, _ -> refreshPackList() }
            .setNegativeButton(R.string.default_str) { _, _ ->
                Arrays.fill(checkedStates, true)
                System.arraycopy(checkedStates, 0, filterStates, 0, checkedStates.size)
                refreshPackList()
                selectAllView!!.isChecked = true
            }
            .setOnDismissListener {
                System.arraycopy(checkedStates, 0, filterStates, 0, checkedStates.size)
                syncFilterChecks()
                syncSelectAllState()
            }
            .show()
    }

    /**
     * Number of packs with the given content type, 0 when the type is absent from the map.
     */
    private fun countByType(packsContentTypesCount: Map<Int, Int>, contentType: Int): Int =
        when {
            packsContentTypesCount.containsKey(contentType) -> packsContentTypesCount[contentType]!!
            else -> 0
        }

    /**
     * Tallies allPacks by content type. Example: types [4, 4, 21] give {4=2, 21=1}.
     */
    private fun countByType(): Map<Int, Int> {
        val packsContentTypesCount: MutableMap<Int, Int> = mutableMapOf()
        allPacks.forEach { pack ->
            val contentType = pack.contentType
            when (packsContentTypesCount.containsKey(contentType)) {
                false -> packsContentTypesCount[contentType] = 1
                true -> packsContentTypesCount[contentType] = packsContentTypesCount[contentType]!! + 1
            }
        }
        return packsContentTypesCount
    }

    /**
     * Each of the first nine type titles gets its pack count appended; with the tally {4=2}, the
     * title at position 0 gets " (2)" and a title whose type has no packs gets " (0)".
     */
    private fun setupFilterList(listView: ListView) {
        val packsContentTypesCount = countByType()
        val titles = StudioLib.getPackManager().getTypeTitles(resources)
        for (i in titles.indices) {
            // Content type counted for the filter title at this position
            val contentType = when (i) {
                0 -> 4
                1 -> 3
                2 -> 11
                3 -> 1
                4 -> 21
                5 -> 2
                6 -> 10
                7 -> 7
                8 -> 5
                else -> null
            }
            if (contentType != null) {
                titles[i] = titles[i] + " (" + countByType(packsContentTypesCount, contentType) + ")"
            }
        }
        listView.adapter = object : ArrayAdapter<String>(
            this@TagPackagesActivity, R.layout.dialog_filter_item, titles
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View = super.getView(position, convertView, parent)
                // Skips the checkmark transition animation when a recycled row is rebound.
                view.jumpDrawablesToCurrentState()
                return view
            }
        }
        // A tap only flips the working flag; nothing is applied until OK is pressed.
        listView.setOnItemClickListener { _, _, viewIndex: Int, _ ->
            filterStates[viewIndex] = !filterStates[viewIndex]
            syncSelectAllState()
        }
        filterListView = listView
    }

    /**
     * The box starts checked only when every committed type is selected, and each tap sets all
     * types on or off together.
     */
    private fun setupSelectAll(view: CheckedTextView) {
        selectAllView = view
        view.isChecked = checkedStates.all { it }

        view.setOnClickListener {
            view.isChecked = !view.isChecked
            Arrays.fill(checkedStates, view.isChecked)
            System.arraycopy(checkedStates, 0, filterStates, 0, checkedStates.size)
            syncFilterChecks()
        }
    }

    /**
     * Builds the visible list from the selected types, in type order, then sorts it, updates the
     * empty-state views and commits the selection. Example: filterStates [true,false,true] uses
     * tagPackIds[0] and tagPackIds[2].
     */
    private fun refreshPackList() {
        val selectedFilters: MutableList<Int> = ArrayList()
        for (i in filterStates.indices) {
            if (filterStates[i]) {
                selectedFilters.add(tagPackIds!![i])
            }
        }
        val tempFilteredPacks: MutableList<ContentItem<*>> = ArrayList()
        for (selectedFilter in selectedFilters) {
            val typePacks = StudioLib.getPackManager().getPackIdsOfType(selectedFilter)
            // A type with no packs adds nothing to the list.
            if (typePacks.size == 0) continue
            for (item in allPacks) {
                if (typePacks.contains(item.packId)) {
                    tempFilteredPacks.add(item)
                }
            }
        }
        binding.list.scrollToPosition(0)
        val items = PackageListUtils.sortPacks(tempFilteredPacks, StudioLib.getPackManager().getAvailablePackIds())
        visiblePacks.clear()
        visiblePacks += items
        notifyAdapter(items)

        // The icon is tinted with the selection color when at least one type is off, and with the
        // toolbar's colorOnPrimary when all are on.
        tintMenuIcon(selectedFilters.size < filterStates.size)

        invalidateMenuState(hasUninstalledPacksNow())

        binding.apply {
            // An empty result hides the grid and shows the title view in its place.
            if (items.isEmpty()) {
                list.isVisible = false
                title.isVisible = true
            } else {
                list.isVisible = true
                title.isVisible = false
            }
        }

        // Committing here means the dismiss listener, which runs after this, copies the new
        // selection back rather than the old one.
        System.arraycopy(filterStates, 0, checkedStates, 0, checkedStates.size)
    }

    private fun tintMenuIcon(isFilterApplied: Boolean) {
        // SRC_ATOP recolors the icon's opaque pixels and keeps its shape.
        menuIcon!!.colorFilter = PorterDuffColorFilter(
            if (isFilterApplied) ContextCompat.getColor(this@TagPackagesActivity, R.color.selection)
            else CommonUtils.getThemeAttributeValue(this@TagPackagesActivity, R.attr.colorOnPrimary),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    private fun showDownloadAllDialog() {
        SimpleDialog.newBuilder()
            .setTitleId(R.string.download_all_action)
            .setMessageId(R.string.download_all_all_dialog_text)
            .setPositiveTextId(R.string.download_all_action)
            .setNegativeTextId(R.string.cancel)
            .build()
            .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                override fun onPositive() {
                    downloadAllPacks()
                }
            }).show(this@TagPackagesActivity)
    }

    /**
     * Requests a download for each visible pack that is not yet available and not a temporary id,
     * then redraws every row so their new state shows.
     */
    private fun downloadAllPacks() {
        for (pack in visiblePacks) {
            val packId = pack.packId
            if (!StudioLib.getPackManager().isPackAvailable(packId) && !PackMarker.getInstance().isTemporaryId(packId)) {
                packInstallManager!!.downloadOrBuyAction(PackDownloadRequest(packId, 2))
            }
        }
        adapter.notifyItemRangeChanged(0, adapter.itemCount)

        installedFromTag = true
        // Hides "download all" at once, without rescanning the packs.
        invalidateMenuState(false)
    }

    private fun showInfoDialog() {
        SimpleDialog.newBuilder()
            .setTitleId(R.string.attention)
            .setMessageId(R.string.internet_is_not_available)
            .setNegativeTextId(R.string.close)
            .build()
            .show(this@TagPackagesActivity)
    }

    /**
     * An installed effects or brush pack opens its stickers fragment directly; every other pack
     * opens the pack content dialog.
     */
    override fun onClick(contentItem: ListItem) {
        if (contentItem is ListItem.PackItem) {
            val item = contentItem.pack
            if ((PackType.isEffects(packType) || PackType.isBrush(packType)) && item.isInstalled()) {
                if (PackType.isEffects(packType)) {
                    // Only the effects case hides "download all" before the fragment is shown.
                    invalidateMenuState(false)
                }
                StickerListProvider.getInstance().showStickersFragment(this, packType, item.packId)
                return
            }
            onDownloadStarted(PackDownloadRequest(item, 2))
        } else if (contentItem is ListItem.VideoEffectItem) {
            StickerListProvider.getInstance().showStickersFragment(this, PackType.videoEffects, contentItem.pack.packId)
        }
    }

    /**
     * Without extras, the repository's first tag is used. With a non-empty tag name and an empty
     * repository, this polls every 100 ms until tags load or the coroutine is cancelled, and only
     * then looks the name up.
     */
    private suspend fun getTagFromIntent(): Tag? = coroutineScope {
        val extras = intent.extras ?: return@coroutineScope PackRepository.getInstance().getAt(0)
        val tagName = extras.getString("TAG")
        if (tagName.isNullOrEmpty() || !PackRepository.getInstance().isEmpty()) {
            return@coroutineScope PackRepository.getInstance().findById(tagName)
        }
        // Wait for the tags to finish loading
        while (isActive && PackRepository.getInstance().isEmpty()) {
            delay(100L)
        }
        PackRepository.getInstance().findById(tagName)
    }

    private fun getPacksFromIntent(): List<Int> {
        return intent.extras?.getIntegerArrayList("PACKS_LIST") ?: emptyList()
    }

    private fun getTitleFromIntent(): String? {
        return intent.getStringExtra("TITLE")
    }

    private fun loadPackList(tag: Tag?) {
        val packIds = tag?.packs ?: ArrayList()
        filterPacks(packIds)
    }

    /**
     * True when any visible pack is neither available nor a temporary id; it drives the "download
     * all" item.
     */
    private fun hasUninstalledPacksNow(): Boolean {
        return visiblePacks.any {
            !StudioLib.getPackManager().isPackAvailable(it.packId) &&
                    !PackMarker.getInstance().isTemporaryId(it.packId)
        }
    }

    /**
     * Runs on the main thread; actions 1–4 select the handler and any other action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        when (event.action) {
            1 -> onDownloadStart(event)
            2 -> updateItemProgress(event)
            3 -> onDownloadFinished(event)
            4 -> onDownloadFailed(event)
        }
    }

    protected fun onDownloadStart(event: DownloadEvent) {
        updateItemProgress(event)
    }

    /**
     * The row is updated first; three error codes get a dedicated message resource, and any other
     * code goes to onPackEvent with the code as text and as a number.
     */
    protected fun onDownloadFailed(event: DownloadEvent) {
        updateItemProgress(event)
        when (val error = event.progress) {
            -100 -> packInstallManager!!.onPackStateChanged(R.string.internet_is_not_available)
            1006 -> packInstallManager!!.onPackStateChanged(R.string.msg_check_space)
            1008 -> packInstallManager!!.onPackStateChanged(R.string.msg_update_wv)
            else -> packInstallManager!!.onPackEvent(
                "" + error,
                event.packId,
                error,
                event.message
            )
        }
        // Clears the "download all" marker, so a later back press logs the purchase count or "-1".
        installedFromTag = false
    }

    /**
     * If no visible pack remains uninstalled, all rows are redrawn; otherwise only the finished
     * pack's row gets its progress payload.
     */
    protected fun onDownloadFinished(event: DownloadEvent) {
        val notInstalled = hasUninstalledPacksNow()
        invalidateMenuState(notInstalled)
        if (!notInstalled) {
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        } else {
            updateItemProgress(event)
        }

        // In the branch where a content dialog is open, it is dismissed before the state change.
        // In both branches pendingDownloadFinish is cleared once the state change has run.
        if (packType != null) {
            // The content dialog is closed only when a packType is set; with packType null the
            // dialog and pendingDownloadFinish are left as they are.
            if (packContentDialog != null) {
                packContentDialog!!.dismiss()
                packContentDialog = null
                if (pendingDownloadFinish) {
                    onPositionChanged(event.packId)
                    pendingDownloadFinish = false
                    return
                }
            } else if (pendingDownloadFinish) {
                onPositionChanged(event.packId)
                pendingDownloadFinish = false
            }
        }
    }

    /**
     * Creates the manager and listens for completed purchases, refreshing the row of each
     * purchased SKU that maps to a known pack.
     */
    private fun createBillingManager() {
        val manager = BillingFactory.createBillingManager(this)
        billingManager = manager
        manager.addPurchaseListener(object : BillingManager.PurchaseListener {
            override fun onStarted() {}

            override fun onComplete(purchasedSkuList: List<String>, isPurchased: Boolean) {
                // Callbacks that arrive after the activity is gone are ignored.
                if (StudioLib.isActivityGone(this@TagPackagesActivity)) {
                    return
                }

                for (sku in purchasedSkuList) {
                    val pack = StudioLib.getPackManager().getPackByName(sku) ?: continue
                    val position = adapter.findPositionOfId(pack.packId)
                    if (position == -1) return
                    adapter.notifyItemChanged(position)
                }
            }
        })
    }

    /**
     * Flips pendingDownloadFinish while the pack marker is enabled and forces it false otherwise.
     * Example: enabled and false gives true, and a second call gives false.
     */
    override fun downloadOrBuyAction(item: PackElement) {
        pendingDownloadFinish = !pendingDownloadFinish && PackMarker.getInstance().isEnabled()

        // Option 2 is a real download or purchase request and is counted; any other option opens
        // the pack dialog.
        if (item.options != 2) {
            onDownloadStarted(item)
            return
        }
        purchaseCount++
        packInstallManager!!.downloadOrBuyAction(item)
        invalidateMenuState(hasUninstalledPacksNow())
    }

    /**
     * Opens the pack content dialog for the item; packs of type 5 never show the continue buttons.
     */
    open fun onDownloadStarted(item: PackElement) {
        var showContinuePanelBtn = showContinueActions
        if (StudioLib.getPackManager().isPackOfType(item.pack.packId, 5)) {
            showContinuePanelBtn = false
        }

        packContentDialog = packInstallManager!!.createPackDialog(
            item,
            0,
            false,
            showContinuePanelBtn,
            showContinuePanelBtn,
            object : PackInstallManager.EmptyPackDialogCallback() {
                override fun onDialogShown(dialog: PackContentDialog) {
                    // If the dialog's add-on pack is already installed, its id is returned to the
                    // caller as "LAST_DOWNLOADED_PACK_ID" and the activity finishes.
                    val addOnsElement = dialog.iAddOnsElement
                    if (addOnsElement != null && addOnsElement.pack != null &&
                        addOnsElement.pack.isInstalled()
                    ) {
                        val intent = Intent()
                        intent.putExtra("LAST_DOWNLOADED_PACK_ID", addOnsElement.pack.packId)
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                    // Marks that the next finished download should trigger onPositionChanged.
                    pendingDownloadFinish = true
                }

                override fun onDialogDismissed(dialog: PackContentDialog) {
                    // Clears the reference so onDownloadFinished does not dismiss a dialog that is
                    // already closed.
                    packContentDialog = null
                }
            })

        // Content type 5 always keeps the dialog open after a download; other types follow the
        // intent flag.
        if (packContentDialog != null) {
            if (item.pack.contentType == 5) {
                packContentDialog!!.setDismissOnSuccessfulDownload(false)
            } else {
                packContentDialog!!.setDismissOnSuccessfulDownload(dismissContentDialogOnDownload)
            }
        }
    }

    fun setSelectedStickerId(stickerId: Int) {
        this.stickerId = stickerId
    }

    override fun removeAction(item: PackElement) {
        packInstallManager!!.removeAction(item)
        invalidateMenuState(hasUninstalledPacksNow())
    }

    override fun onUninstallFinished(curr: PackElement) {
        invalidateMenuState(hasUninstalledPacksNow())
    }

    override fun onError(curr: PackElement) {
        Logger.log("onError")
    }

    override fun onInstallFinished(curr: PackElement) {
        Logger.log("onInstallFinished")
    }

    /**
     * Redraws the pack's row if it is listed, refreshes the menu, and when a packType is set and
     * the pack is now available, opens that pack's stickers fragment.
     */
    override fun onPositionChanged(packId: Int) {
        val i = adapter.findPositionOfId(packId)
        if (i != -1) {
            adapter.notifyItemChanged(i)
        }
        invalidateMenuState(hasUninstalledPacksNow())
        if (packType != null && StudioLib.getPackManager().isPackAvailable(packId)) {
            StickerListProvider.getInstance().showStickersFragment(this, packType, packId)
        }
    }

    /**
     * Created on first request; onResume queries purchases only after this has run once.
     */
    override fun getBillingManager(): BillingManager {
        if (billingManager == null) {
            createBillingManager()
        }
        return billingManager!!
    }

    /**
     * A shown StickersFragment gets the click first; if it does not handle it, the row id becomes
     * the chosen sticker and the activity closes with that result.
     */
    override fun onRecyclerViewItemClick(
        adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long
    ): Boolean {
        val stickersFragment = supportFragmentManager
            .findFragmentByTag("StickersFragment") as StickersFragment?
        if (stickersFragment != null && stickersFragment.onRecyclerViewItemClick(adapter, view, position, id)) {
            return true
        }
        stickerId = id.toInt()
        (adapter as SelectableAdapter).selectedPosition = stickerId
        finish()

        return false
    }

    /**
     * Brush screens return the chosen sticker id with command 2002 only when one was picked.
     * Effects screens return OK with ITEMS if selectedIds is set, otherwise CANCELED. Other types
     * leave the result untouched.
     */
    override fun finish() {
        if (PackType.isBrush(packType)) {
            if (stickerId != -1) {
                // Choosing a sticker here also clears the "last category was favorite" setting.
                StudioLib.getSettings().setBoolean("IS_LAST_CATEGORY_FAVORITE", false)
                val intent = Intent()
                intent.putExtra("id", stickerId)
                intent.putExtra("command", 2002)
                setResult(RESULT_OK, intent)
            }
        } else if (PackType.isEffects(packType)) {
            if (selectedIds != null) {
                setResult(RESULT_OK, Intent().putIntegerArrayListExtra("ITEMS", selectedIds))
            } else {
                setResult(RESULT_CANCELED)
            }
        }
        super.finish()
    }

    /**
     * Sends a (packId, progress) payload so only the matching row rebinds; packs not in the list
     * are ignored.
     */
    protected fun updateItemProgress(event: DownloadEvent) {
        val currentPackId = event.packId
        val i = adapter.findPositionOfId(currentPackId)
        if (i != -1) {
            adapter.notifyItemChanged(i, Pair.create(currentPackId, event.progress))
        }
    }

    companion object {
        /**
         * Runs once when the class is loaded and enables vector drawables from resources before
         * any instance inflates views.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

}
