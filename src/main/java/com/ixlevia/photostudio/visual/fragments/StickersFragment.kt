/*
 * Shows the stickers of one pack as a grid in a full-screen dialog fragment. For the custom pack,
 * a long press starts a multi-selection so stickers can be deleted. onCreate reads the pack id and
 * looks up the pack. onViewCreated registers on the EventBus, configures selection and the grid,
 * then waits in a coroutine for the packs store before it fills the grid, adds a download row for
 * restricted packs and adds a language strip for owned packs. Two ItemAdapters feed one
 * FastAdapter: the stickers come first, then the download row. A matching DownloadEvent rebuilds
 * the grid and removes that row.
 */
package com.ixlevia.photostudio.visual.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import events.DownloadEvent
import kotlin.Function4 as ItemClickHandler
import app.miniature.MiniatureItem
import app.miniature.SpacerItem
import app.packs.install.PackInstallManager
import com.ixlevia.posters.R
import app.dalrotec.list.LanguageAdapter
import com.ixlevia.posters.utils.GridSpacingDecoration
import app.ui.decor2.LinearSpacingDecoration
import com.ixlevia.photostudio.data.Clipart
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.ClipartCache
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.TextFormatter
import com.ixlevia.photostudio.utils.extensions.awaitPackCompletion
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.visual.activities.TagPackagesActivity
import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.SelectExtension
import com.mikepenz.fastadapter.select.getSelectExtension
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/**
 * Implements OnRecyclerViewItemClickListener to receive taps from the language strip, and
 * View.OnKeyListener so the back key can end selection mode before it leaves the screen.
 */
class StickersFragment : DialogFragment(), OnRecyclerViewItemClickListener, View.OnKeyListener {

    /**
     * Set only when the host context implements the interface; when it is null,
     * removeCustomStickers falls back to onBackPressed.
     */
    private var customStickerDeleteListener: CustomStickerDeleteListener? = null
    /**
     * Assigned in setupRecyclerView; addDownloadSimplePackageButton and onDownloadEventFinished
     * replace its span lookup, so they need the view to be set up first.
     */
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * A single instance is reused: the download row shows it and onDownloadEventFinished dismisses
     * it.
     */
    private val progressDialogFragment = ProgressDialogFragment()
    private var packId = 0
    private var showCreateButton = false
    private var pack: ContentItem<*>? = null
    private var isCustomPack = false
    /**
     * Replaced on every onResume; the download row click asks it whether the pack is installed.
     */
    private var purchaseManager: PackInstallManager? = null

    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val downloadAllItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    /**
     * Adapter order fixes global positions: all sticker items come first and the download row
     * follows them; the select extension spans both adapters.
     */
    private val fastAdapter = FastAdapter.with(listOf(itemAdapter, downloadAllItemAdapter))
    /**
     * Called for taps on MiniatureItem only; its Boolean result is ignored, because
     * onClickListener always returns false afterwards.
     */
    private var listener: ItemClickHandler<View?, IAdapter<IItem<out RecyclerView.ViewHolder>>, IItem<out RecyclerView.ViewHolder>, Int, Boolean>? = null

    interface CustomStickerDeleteListener {
        fun onCustomStickersEmpty()
    }

    /**
     * Restored once the download row is gone, so every cell takes exactly one column again.
     */
    private class SingleSpanLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int) = 1
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CustomStickerDeleteListener) {
            customStickerDeleteListener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, StudioLib.getThemeId())
        // A missing argument, or one that is not an Int, gives pack id 0.
        packId = arguments?.get(ARG_PACK_ID) as? Int ?: 0
        // With no argument the save-all menu item stays allowed, because the default is true.
        showCreateButton = arguments?.get(ARG_SHOW_CREATE_BUTTON) as? Boolean ?: true
        // -101 is the pack of the user's own stickers
        isCustomPack = packId == -101
        pack = StudioLib.getPacksStore().getPack(packId)

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes any items the host added, so only the stickers menu shows.
        menu.clear()
        inflater.inflate(R.menu.stickers, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.stickers_fragment, container, false)
        // The root must be focusable and focused, or onKey never receives the back key.
        root.isFocusableInTouchMode = true
        root.requestFocus()
        root.setOnKeyListener(this)
        return root
    }

    override fun onViewCreated(rootView: View, state: Bundle?) {
        super.onViewCreated(rootView, state)

        // Paired with the unregister in onDestroyView, so events only arrive while a view exists.
        EventBus.getDefault().register(this)

        setupToolbar()
        // Selection rules are set before setupRecyclerView attaches fastAdapter; gridLayoutManager
        // is created there.
        setupRecyclerViewAdapter()
        setupRecyclerView(rootView)

        // Runs in the view lifecycle scope, so it is cancelled with the view; the title, item list
        // and locale are read only after the packs store reports completion.
        viewLifecycleOwner.lifecycleScope.launch {
            StudioLib.getPacksStore().awaitPackCompletion()

            setToolbarTitle()
            itemAdapter.set(createItemList())
            pack?.let {
                if (it.isRestricted) {
                    addDownloadSimplePackageButton()
                }
            }
            // Only owned packs are loaded per language in createItemList, so only they get the
            // language strip.
            if (StickersStore.isPackOwned(packId)) {
                setupLanguageRecyclerView(rootView)
            }
        }
    }

    private fun addDownloadSimplePackageButton() {
        // the download button spans the whole row
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Example: with max_column_count 4, the SpacerItem returns 4 and fills its own
                // row, while each sticker returns 1.
                return if (fastAdapter.getItem(position) is SpacerItem) {
                    gridLayoutManager.spanCount
                } else 1
            }
        }

        // set replaces the adapter's contents, so repeated calls still leave exactly one download
        // row.
        downloadAllItemAdapter.set(listOf(SpacerItem(packId)))
    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)

        // fastAdapter belongs to the fragment and outlives the view; detaching it drops the
        // RecyclerView's hold on it.
        view?.findViewById<RecyclerView>(R.id.rv)?.adapter = null
    }

    /**
     * Delivered on the main thread; events for other pack ids are ignored. The method also runs
     * directly from the download row click for packs that are not restricted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEventFinished(event: DownloadEvent) {
        if (event.packId == packId) {
            // The spacer lookup is swapped out first because the download row is cleared just
            // below.
            gridLayoutManager.spanSizeLookup = SingleSpanLookup()
            itemAdapter.set(createItemList())
            downloadAllItemAdapter.clear()
            // dismissAllowingStateLoss lets the event arrive after the state has been saved
            // without throwing.
            progressDialogFragment.dismissAllowingStateLoss()
        }
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-up of back is consumed, so a press is handled once; the down event and all
        // other keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            val selectExtension = fastAdapter.getSelectExtension()
            if (selectExtension.multiSelect) {
                disableMultiSelection(selectExtension)
            } else {
                activity?.onBackPressed()
            }
            return true
        }

        return false
    }

    override fun onOptionsItemSelected(item: MenuItem) = when {
        // This item is visible only in custom-pack multi-selection, see onPrepareOptionsMenu.
        item.itemId == R.id.delete -> {
            showRemoveCustomStickersDialog()
            true
        }
        item.itemId == android.R.id.home -> {
            activity?.onBackPressed()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // The tracker is skipped when the host is TagPackagesActivity, matching onResume.
        if (requireActivity() !is TagPackagesActivity) {
            if (StudioLib.isLandscape()) {
                ActivityTracker.pauseInLandscape(requireActivity())
            } else {
                ActivityTracker.pause(requireActivity(), view, R.id.progress_bar)
            }
        }

        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val selectExtension = fastAdapter.getSelectExtension()
        // invalidateOptionsMenu calls in the selection toggles re-run this method, so visibility
        // follows multiSelect.
        val isMultiSelection = selectExtension.multiSelect

        menu.findItem(R.id.add_from_gallery)?.isVisible = false
        // Custom pack not selecting: save-all (if showCreateButton) and add-text show. Selecting:
        // only delete shows. add_from_gallery and cut are always hidden.
        menu.findItem(R.id.save_all_to_gallery)?.isVisible = isCustomPack && !isMultiSelection && showCreateButton
        menu.findItem(R.id.add_sticker_text)?.isVisible = isCustomPack && !isMultiSelection
        menu.findItem(R.id.delete)?.isVisible = isCustomPack && isMultiSelection
        menu.findItem(R.id.cut)?.isVisible = false
    }

    override fun onRecyclerViewItemClick(adapter: RecyclerView.Adapter<*>?, view: View, position: Int, id: Long): Boolean {
        // Only language strip clicks are handled; returning false leaves other adapters' clicks to
        // the caller.
        return if (adapter is LanguageAdapter) {
            adapter.setSelectedPosition(position)
            // The tapped view's tag_object holds the language code.
            val newLang = view.getTag(R.id.tag_object) as String
            // Nothing is rebuilt when the same language is tapped again.
            if (newLang != StudioLib.getRemoteConfig().getString("STICKER_LANG2")) {
                StudioLib.getRemoteConfig().setString("STICKER_LANG2", newLang)
                itemAdapter.set(createItemList())
                if (pack!!.isRestricted) {
                    addDownloadSimplePackageButton()
                }
            }
            true
        } else {
            false
        }
    }

    override fun onResume() {
        super.onResume()

        if (requireActivity() !is TagPackagesActivity) {
            if (StudioLib.isLandscape()) {
                ActivityTracker.resumeInLandscape(requireActivity())
            } else {
                ActivityTracker.resume(requireActivity(), view, R.id.progress_bar)
            }
        }

        purchaseManager = PackInstallManager.attachActivity(activity)
    }

    private fun createItemList(): List<MiniatureItem> {
        // The sticker source is chosen by pack id. -99 uses the available cliparts, -101 the
        // sorted custom ones and -100 the sorted ClipartCache. Other ids are loaded with a locale
        // suffix when owned, and plainly when not.
        val stickers: Iterable<Clipart> = when (packId) {
            -99 -> StickersStore.getInstance().getAvailableCliparts()
            -101 -> StickersStore.getInstance().allCustomSorted
            -100 -> ClipartCache.getInstance().sortedCliparts
            else -> if (StickersStore.isPackOwned(packId)) {
                StickersStore.getInstance().getClipartsForPackWithSuffix(packId, getLocale())
            } else {
                StickersStore.getInstance().getClipartsForPack(packId)
            }
        }

        // Each Clipart becomes one MiniatureItem; an empty source gives an empty grid.
        return stickers.map { MiniatureItem(it) }
    }

    private fun disableMultiSelection(selectExtension: SelectExtension<IItem<out RecyclerView.ViewHolder>>) {
        // All selections are cleared before multiSelect is switched off, so no item stays marked.
        selectExtension.deselect()
        selectExtension.multiSelect = false

        // Also called from the dialog's dismiss listener, so the menu is refreshed only while the
        // fragment is attached.
        if (isAdded) {
            requireActivity().invalidateOptionsMenu()
        }
    }

    private fun enableMultiSelection(selectExtension: SelectExtension<IItem<out RecyclerView.ViewHolder>>, selectedId: Long) {
        selectExtension.multiSelect = true
        // The sticker identifier is mapped to its adapter position before selecting.
        selectExtension.select(fastAdapter.getPosition(selectedId))
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Example: with no stored value and pack locales [de, en], device language fr gives en and
     * device language de gives de. The result is stored, so later calls return at the first check.
     */
    private fun getLocale(): String {
        val stickerLocales = StudioLib.getPacksStore().getPack(packId).stickerLocales
        val locale = StudioLib.getRemoteConfig().getString("STICKER_LANG2")
        if (!TextUtils.isEmpty(locale) && stickerLocales.contains(locale)) {
            return locale
        }

        val newLocale = Locale.getDefault().language
        // "en" is the fallback even when the pack's locales do not list it.
        val resultLocale = if (stickerLocales.contains(newLocale)) newLocale else "en"

        StudioLib.getRemoteConfig().setString("STICKER_LANG2", resultLocale)
        return resultLocale
    }

    private fun removeCustomStickers() {
        val selectExtension = fastAdapter.getSelectExtension()
        val selectedItems = selectExtension.selectedItems
        // Each selected item's identifier is converted to an Int clipart id for deletion.
        selectedItems.forEach { StickersStore.getInstance().deleteCustomClipart(it.identifier.toInt()) }

        if (StickersStore.getInstance().allCustomSorted.isEmpty()) {
            // If the host does not listen, an emptied custom pack closes the screen through
            // onBackPressed.
            customStickerDeleteListener?.onCustomStickersEmpty() ?: activity?.onBackPressed()
        } else {
            itemAdapter.set(createItemList())
            activity?.invalidateOptionsMenu()
        }
    }

    private fun setToolbarTitle() {
        val appCompatActivity = activity as? AppCompatActivity
        // The pack's display name is passed through TextFormatter.format before it is shown.
        appCompatActivity?.supportActionBar?.setTitle(TextFormatter.format(StudioLib.getPacksStore().getPackDisplayName(packId)))
    }

    private fun setupLanguageRecyclerView(rootView: View) {
        val adapter = LanguageAdapter(context, pack)
        // Taps in the strip come back to onRecyclerViewItemClick on this fragment.
        adapter.setListener(this)
        val margin = resources.getDimensionPixelSize(R.dimen.default_margin_additional)
        rootView.findViewById<View>(R.id.language_rv).let {
            it as RecyclerView

            it.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            it.addItemDecoration(LinearSpacingDecoration(margin, 0, 0, false))
            it.adapter = adapter
            // Scrolls so the language already chosen is in view.
            it.scrollToPosition(adapter.getSelectedPosition())
            it.layoutParams.height = StudioLib.getBottomBarHeight()
        }
    }

    private fun setupRecyclerView(rootView: View) {
        val margin = resources.getDimensionPixelSize(R.dimen.default_margin_additional)
        val columns = resources.getInteger(R.integer.max_column_count)
        rootView.findViewById<View>(R.id.rv).let {
            it as RecyclerView

            gridLayoutManager = GridLayoutManager(context, columns)
            it.layoutManager = gridLayoutManager
            it.addItemDecoration(GridSpacingDecoration(columns, margin, false))
            it.adapter = fastAdapter

            // The extra holds a sticker identifier, and getPosition turns it into an adapter
            // position; -1 means no scroll.
            val position = requireActivity().intent.getIntExtra("KEY_LAST_STICKER_ID", -1)
            if (position > -1) {
                it.scrollToPosition(fastAdapter.getPosition(position.toLong()))
            }
        }
    }

    private fun setupRecyclerViewAdapter() {
        val selectExtension = fastAdapter.getSelectExtension()
        // Deselection by tap is off; the pre-click handler toggles selection itself.
        selectExtension.isSelectable = true
        selectExtension.allowDeselection = false
        // A long press in the custom pack starts (or ends) the multi-selection for removal.
        fastAdapter.onLongClickListener = y0@{ _, _, item, _ ->
            if (item is MiniatureItem && packId == -101) {
                val selExt = fastAdapter.getSelectExtension()
                val selections = selExt.selectedItems

                // Cases: no selection and not in selection mode enters it with this item. Exactly
                // one selected leaves selection mode if on, or enters it if off. Several selected
                // while in selection mode adds this item. Consumes the long press for custom-pack
                // stickers.
                if (selections.isEmpty() && !selExt.multiSelect) {
                    enableMultiSelection(selExt, item.identifier)
                } else if (selections.size == 1) {
                    if (selExt.multiSelect) {
                        disableMultiSelection(selExt)
                    } else {
                        enableMultiSelection(selExt, item.identifier)
                    }
                } else if (selExt.multiSelect) {
                    selExt.select(fastAdapter.getPosition(item.identifier))
                }
                return@y0 true
            }
            false
        }
        // In selection mode a tap toggles the sticker and never picks it.
        fastAdapter.onPreClickListener = z0@{ _, _, item, _ ->
            if (item is MiniatureItem && packId == -101) {
                val selExt = fastAdapter.getSelectExtension()
                if (selExt.multiSelect) {
                    if (item.isSelected) {
                        // Deselecting the last selected sticker ends selection mode instead of
                        // leaving it empty.
                        if (selExt.selectedItems.size == 1) {
                            disableMultiSelection(selExt)
                        } else {
                            selExt.deselect(fastAdapter.getPosition(item.identifier))
                        }
                    } else {
                        selExt.select(fastAdapter.getPosition(item.identifier))
                    }

                    // Returning true stops onClickListener, so the external listener never sees
                    // taps in selection mode.
                    return@z0 true
                }
            }
            false
        }
        fastAdapter.onClickListener = { v, adapter, item, position ->
            if (item is SpacerItem) {
                // The download row never stays selected.
                fastAdapter.getSelectExtension().deselect(item)
                // Only a pack that is not yet downloaded reacts. For a restricted pack, the
                // progress dialog opens when purchaseManager reports the install. Any other pack
                // is treated as already finished, so the grid rebuilds and the row disappears.
                if (!PackDownloadFacade.getInstance().isPackDownloaded(packId)) {
                    if (pack!!.isRestricted) {
                        if (purchaseManager!!.isPackInstalled(PackDownloadRequest(packId))) {
                            progressDialogFragment.show(activity)
                        }
                    } else {
                        onDownloadEventFinished(DownloadEvent(packId))
                    }
                }
            } else if (item is MiniatureItem) {
                listener?.invoke(v, adapter, item, position)
            }
            false
        }
    }

    private fun setupToolbar() {
        val appCompatActivity = activity as? AppCompatActivity
        appCompatActivity?.apply {
            // The layout's toolbar becomes the action bar; its up arrow reaches
            // onOptionsItemSelected as android.R.id.home.
            setSupportActionBar(findViewById(R.id.toolbar))
            supportActionBar?.apply {
                setDisplayShowHomeEnabled(true)
                setDisplayHomeAsUpEnabled(true)
                setHomeAsUpIndicator(R.drawable.toolbar_back_icon)
            }
        }
    }

    private fun showRemoveCustomStickersDialog() {
        SimpleDialog.newBuilder()
            .setTitle(R.string.remove_custom_stickers_question)
            .setPositiveButton(R.string.delete)
            .setNegativeButton(R.string.cancel)
            .setMessage(R.string.remove_custom_stickers_message)
            .build()
            .setDismissListener {
                // Selection mode ends on every dismissal, whichever button is pressed.
                disableMultiSelection(fastAdapter.getSelectExtension())
            }
            .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                override fun onPositive() {
                    removeCustomStickers()
                }
            }).show(requireActivity())
    }

    /**
     * The host must call this; with null, sticker taps do nothing.
     */
    fun setListener(listener: ItemClickHandler<View?, IAdapter<IItem<out RecyclerView.ViewHolder>>, IItem<out RecyclerView.ViewHolder>, Int, Boolean>?) {
        this.listener = listener
    }

    companion object {
        const val TAG = "StickersFragment"

        private const val ARG_PACK_ID = "ARG_PACK_ID"
        private const val ARG_SHOW_CREATE_BUTTON = "ARG_SHOW_CREATE_BUTTON"

        /**
         * Stores the arguments under the same keys that onCreate reads back.
         */
        @JvmStatic
        fun newInstance(packId: Int, showCreateButton: Boolean): StickersFragment {
            return StickersFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PACK_ID, packId)
                    putBoolean(ARG_SHOW_CREATE_BUTTON, showCreateButton)
                }
            }
        }
    }
}
