/*
 * Shows one category of fonts as a grid page inside a pager and turns taps into font choices for
 * the text component selected in the activity. Long presses toggle favorites, or in the user
 * category drive a multi-selection used to remove fonts. Lists come from the activity-scoped
 * FontTabsViewModel through setupData. The chosen font is kept in repository.cachedId, which is
 * shared across pages, and clicks post FontAction events rather than editing text directly.
 * Refreshes first await the activity's restore job when it offers one, then call initComponent
 * before setupData so the sample text and Cyrillic flag match the current component.
 */
package com.ixlevia.photostudio.visual.fragment.fonts

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import viewutil.viewBinding
import app.context.StudioLib
import app.listeners.AsyncComponentSelectionHandler
import app.listeners.ValueProvider
import app.miniature.EmptySpaceItem
import app.miniature.FontItem
import app.miniature.MatchHeightItem
import app.miniature.WrapHeightItem
import app.ui.decor.GridItemDecoration
import com.ixlevia.posters.R
import ui.binding.RecyclerFrameBinding as FontsViewPagerLayoutBinding
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.extensions.FilteredLiveData
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.photostudio.visual.viewmodel.FontAction
import com.ixlevia.photostudio.visual.viewmodel.FontTabsViewModel
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.SelectExtension
import com.mikepenz.fastadapter.select.getSelectExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

class FontViewPagerFragment : Fragment(R.layout.fonts_view_pager_layout) {

    /**
     * onViewCreated reads the bundle built by createArguments and falls back to categoryAll when
     * the key is absent.
     */
    companion object {
        private const val ARG_CATEGORY = "ARG_CATEGORY"
        fun createArguments(category: String) = Bundle().apply {
            putString(ARG_CATEGORY, category)
        }
    }

    private val binding by viewBinding(FontsViewPagerLayoutBinding::bind)
    private val fontsViewModel by activityViewModels<FontTabsViewModel>()
    private val args by lazy { requireArguments() }
    /**
     * Filled by initComponent; stays null when the activity is not a ValueProvider or its
     * selection is not a TextEditorComponent, and setupData then uses a non-Cyrillic list with
     * "Abc" as sample text.
     */
    internal var textComponent: TextEditorComponent? = null
    var category: String = FontCatalog.categoryAll
    private val fontsItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    internal val fontsFastAdapter = FastAdapter.with(fontsItemAdapter)

    /**
     * Starts disabled and is enabled by both multi-selection paths. A back press first leaves
     * multi-selection. Otherwise the callback disables itself before re-dispatching, so the
     * dispatcher skips it and the next handler or the activity gets the press.
     */
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (clearSelected(fontsFastAdapter)) return

            isEnabled = false
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Negative positions are ignored, so the -1 that indexOfFirst returns for no match causes no
     * scroll.
     */
    internal fun scrollToPosition(position: Int) {
        if (position > -1) {
            binding.recyclerView.scrollToPosition(position)
        }
    }

    /**
     * isAdded is checked again after awaiting, because the fragment can detach while suspended.
     * The list is built only if the view model has none yet.
     */
    fun onNewComponentSelected() {
        if (!isAdded) return

        viewLifecycleOwner.lifecycleScope.launch {
            (activity as? AsyncComponentSelectionHandler)?.awaitRestoreJob()

            if (!isAdded) return@launch

            if (fontsViewModel.currentFontList.isEmpty()) {
                setupData()
            }

            initComponent()
            setupDefaultFont()
            selectCurrentItem()
            scrollToPosition(getSelectedFontPosition())
        }
    }

    /**
     * Only the user category reloads; new fonts are expected at the top, hence the scroll to 0.
     */
    fun onMyFontAdded() {
        if (category != FontCatalog.categoryUser) return

        if (!isAdded) return
        viewLifecycleOwner.lifecycleScope.launch {
            setupData()
            scrollToPosition(0)
            setupDefaultFont()
        }
    }

    /**
     * In the All category the grid scrolls to the pack's first font, or to the top when the pack
     * has none.
     */
    fun onNewAddonAdded(packId: Int) {
        if (!isAdded) return

        viewLifecycleOwner.lifecycleScope.launch {
            setupData()

            if (category == FontCatalog.categoryAll) {
                withContext(Dispatchers.Main) {
                    val position = getFirstPackFontPosition(packId)
                    scrollToPosition(position)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be set before any load, since setupData, the click handlers and the back callback
        // all branch on it.
        category = args.getString(ARG_CATEGORY, FontCatalog.categoryAll)

        setupRecyclerView()

        // The event observer is attached only after the restore job finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            (activity as? AsyncComponentSelectionHandler)?.awaitRestoreJob()

            setupDataObserver()
        }

        // Only the user category supports multi-selection, so only it intercepts back; the
        // callback is removed along with the view lifecycle.
        if (category == FontCatalog.categoryUser) {
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
        }
    }

    override fun onResume() {
        super.onResume()

        // Each resume rebuilds the list that onPause cleared. setupDefaultFont runs after
        // setupData so the cached font has a position to select.
        viewLifecycleOwner.lifecycleScope.launch {
            (activity as? AsyncComponentSelectionHandler)?.awaitRestoreJob()

            if (!isAdded) return@launch
            initComponent()
            setupData()
            setupDefaultFont()
            scrollToPosition(getSelectedFontPosition())
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen exits multi-selection and empties the grid.
        clearSelected(fontsFastAdapter)
        fontsItemAdapter.clear()
    }

    private fun initComponent() {
        textComponent = (activity as? ValueProvider)?.selectedComponent as? TextEditorComponent
    }

    private fun setOnClickOnItem() {
        // MatchHeightItem posts AddMyFont, WrapHeightItem posts OpenAddons, and a FontItem posts
        // FontSelection. Returning true marks every click as handled.
        fontsFastAdapter.onClickListener = { _, _, item, position ->
            when (item) {
                is MatchHeightItem -> fontsViewModel.postEvent(FontAction.AddMyFont)
                is WrapHeightItem -> fontsViewModel.postEvent(FontAction.OpenAddons)
                is FontItem -> {
                    // Posted before the flag changes, so the event carries the item's selected
                    // state from before this click, plus whether multi-selection is on.
                    fontsViewModel.postEvent(
                        FontAction.FontSelection(
                            item.font,
                            item.isSelected,
                            fontsFastAdapter.getSelectExtension().isSelectable
                        )
                    )

                    // For a font not yet selected, its id is cached and all other selections are
                    // cleared before this position is selected, leaving exactly one selected font.
                    if (!item.isSelected) {
                        item.isSelected = true
                        fontsViewModel.repository.cachedId = item.font.id
                        fontsFastAdapter.getSelectExtension().let { selectExt ->
                            selectExt.deselectByIdentifiers(selectExt.selectedItems.map { it.identifier }.toSet())
                            selectExt.select(position)
                        }
                    }
                }
            }

            true
        }
    }

    private fun setLongClickOnItem() {
        // Only FontItem rows handle long presses; returning false lets other rows fall through.
        fontsFastAdapter.onLongClickListener = { _, _, item, pos ->
            if (item is FontItem) {
                if (category == FontCatalog.categoryUser) {
                    longClickOnMyFont(item, pos)
                } else {
                    // Unfavoriting in the favorites category also drops the row. An EmptySpaceItem
                    // is added when that leaves the adapter empty.
                    if (item.font.isFavorite) {
                        item.font.removeFromFavorite()
                        if (category == FontCatalog.categoryFavorite) {
                            fontsItemAdapter.remove(pos)

                            //if list is empty, add space item
                            if (fontsItemAdapter.adapterItems.isEmpty()) {
                                fontsItemAdapter.add(EmptySpaceItem())
                            }
                        }
                        fontsViewModel.postEvent(FontAction.FontSelected(item.font))
                        fontsFastAdapter.notifyAdapterItemChanged(pos)
                    } else {
                        item.font.addToFavorite()
                        fontsViewModel.postEvent(FontAction.FontSelected(item.font))
                        fontsFastAdapter.notifyAdapterItemChanged(pos)
                    }
                }

                true
            } else {
                false
            }
        }
    }

    /**
     * Multi-selection cases for user fonts. With nothing selected and the mode off, the mode turns
     * on with this font. With one font selected, pressing that same font toggles the mode;
     * pressing another font either turns the mode on or adds it. With several selected and the
     * mode on, a selected font is toggled and an unselected one is added. Several selected with
     * the mode off does nothing.
     */
    private fun longClickOnMyFont(fontItem: IItem<out RecyclerView.ViewHolder>, pos: Int) {
        val selectExt = fontsFastAdapter.getSelectExtension()

        if (selectExt.selectedItems.isEmpty() && !selectExt.isSelectable) {
            enableMultiSelection(selectExt, fontItem.identifier)
        } else if (selectExt.selectedItems.size == 1) {
            if (selectExt.selectedItems.first().identifier == fontItem.identifier) {
                if (selectExt.isSelectable) {
                    disableMultiSelection(selectExt, setOf(fontItem.identifier))
                } else {
                    enableMultiSelection(selectExt, fontItem.identifier)
                }
                return
            }

            if (!selectExt.isSelectable) {
                enableMultiSelection(selectExt, fontItem.identifier)
            } else {
                selectExt.select(pos)
            }
        } else if (selectExt.isSelectable) {
            if (fontItem.isSelected) {
                selectExt.toggleSelection(pos)
            } else {
                selectExt.select(pos)
            }
        }
    }

    /**
     * Returns true only when multi-selection was on and has now been left, so the back callback
     * knows whether it consumed the press.
     */
    internal fun clearSelected(fastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>): Boolean {
        val selectExt = fastAdapter.getSelectExtension()

        if (selectExt.isSelectable) {
            disableMultiSelection(selectExt, selectExt.selectedItems.map { it.identifier }.toSet())
            return true
        }

        return false
    }

    /**
     * After clearing the multi-selection, the font in cachedId is selected again to restore the
     * single-choice highlight; -1 means nothing is cached. Item identifiers are used as font ids
     * here and in removeUserFonts.
     */
    private fun disableMultiSelection(
        selectExt: SelectExtension<IItem<out RecyclerView.ViewHolder>>,
        selectedIdentifiers: Set<Long>
    ) {
        selectExt.apply {
            deselectByIdentifiers(selectedIdentifiers)
            isSelectable = false
        }

        val selectedId = fontsViewModel.repository.cachedId ?: -1

        if (selectedId != -1) {
            val index = fontsFastAdapter.getPosition(selectedId.toLong())
            selectExt.select(index)
        }

        fontsViewModel.postEvent(FontAction.MultiSelectToggle(false))
        backPressedCallback.isEnabled = true
    }

    /**
     * The identifier is turned into a position before selecting, since select works by position.
     */
    private fun enableMultiSelection(selectExt: SelectExtension<IItem<out RecyclerView.ViewHolder>>, selectedId: Long) {
        val pos = fontsFastAdapter.getPosition(selectedId)
        selectExt.apply {
            isSelectable = true
            select(pos)
        }

        fontsViewModel.postEvent(FontAction.MultiSelectToggle(true))
        backPressedCallback.isEnabled = true
    }

    /**
     * Finds the first listed font whose category equals packId. max turns a miss (-1) into 0, so
     * callers scroll to the top.
     */
    internal fun getFirstPackFontPosition(packId: Int): Int {
        val fontCatalog = StudioLib.getFontCatalog()
        val index = fontsViewModel.currentFontList.indexOfFirst { fontCatalog.getCategoryOfFont(it.id) == packId }
        return max(index, 0)
    }

    /**
     * Null events are filtered out, and only RemoveSelectedFonts in the user category opens the
     * dialog.
     */
    private fun setupDataObserver() {
        if (!isAdded) return

        FilteredLiveData(fontsViewModel.events) { it != null }.observe(viewLifecycleOwner) { event ->
            if (category == FontCatalog.categoryUser && event == FontAction.RemoveSelectedFonts) {
                showRemoveUserFontsDialog()
            }
        }
    }

    /**
     * category is copied to a local before the suspending call so the same value is used
     * throughout.
     */
    private suspend fun setupData() {
        val isCyrillic = textComponent?.isCyrillic == true
        val category = category
        val text = textComponent?.sampleText ?: "Abc"

        val fontList = fontsViewModel.updateFontList(isCyrillic, category, text)

        val layoutParams = binding.recyclerView.layoutParams
        // With more than one entry the grid wraps its content; a single entry makes it fill the
        // parent's width.
        layoutParams.width = if (fontList.count() > 1) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        binding.recyclerView.layoutParams = layoutParams

        // Selection is reapplied because set replaces every item.
        fontsItemAdapter.set(fontList)
        selectCurrentItem()
    }

    /**
     * Returns early when cachedId already equals the component's backgroundColor. Otherwise that
     * value is cached, or 0 when there is no component, and the selection moves to its position.
     */
    private fun setupDefaultFont() {
        if (fontsViewModel.repository.cachedId != null &&
            textComponent?.backgroundColor == fontsViewModel.repository.cachedId
        ) return

        fontsViewModel.repository.cachedId = textComponent?.backgroundColor ?: 0

        fontsFastAdapter.getSelectExtension().let { selectExt ->
            selectExt.deselectByIdentifiers(selectExt.selectedItems.map { it.identifier }.toSet())
            val position = getSelectedFontPosition()
            selectExt.select(position)
        }
    }

    /**
     * Unlike setupDefaultFont, no selection is made when the cached id is not in the list.
     */
    private fun selectCurrentItem() {
        fontsFastAdapter.getSelectExtension().let { selectExt ->
            selectExt.deselectByIdentifiers(selectExt.selectedItems.map { it.identifier }.toSet())
            val position = getSelectedFontPosition()

            if (position != -1) {
                selectExt.select(position)
            }
        }
    }

    /**
     * Looks in the view model's currentFontList, so the position matches the adapter only after
     * setupData has set that list.
     */
    private fun getSelectedFontPosition(): Int {
        val cachedId = fontsViewModel.repository.cachedId
        return fontsViewModel.currentFontList.indexOfFirst { it.id == cachedId }
    }

    private fun setupRecyclerView() {
        // In portrait, columns are the screen width divided by the font cell width plus the top
        // bar height; for example 1080 / (200 + 70) = 4.
        val spanCount = if (StudioLib.isLandscape()) {
            resources.getInteger(R.integer.photo_editor_fonts_grid_columns)
        } else {
            resources.displayMetrics.widthPixels /
                    (resources.getDimensionPixelSize(R.dimen.default_font_width) + StudioLib.getTopBarHeight())
        }

        binding.recyclerView.apply {
            layoutManager = GridLayoutManager(context, spanCount).apply {
                isSmoothScrollbarEnabled = true
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Any non-font row spans the whole row, so header and placeholder items
                        // never share it with fonts.
                        return if (fontsFastAdapter.getItem(position) !is FontItem) spanCount else 1
                    }
                }
            }

            val spacing = resources.getDimensionPixelSize(R.dimen.divider_height)
            val dividerDecoration = GridItemDecoration(spacing, spacing, true)
            addItemDecoration(dividerDecoration)
            // Removing the animator stops change animations on every notifyAdapterItemChanged
            // call.
            itemAnimator = null
            if (!StudioLib.isLandscape()) {
                // In portrait the grid is limited to a quarter of the screen height.
                layoutParams.height = resources.displayMetrics.heightPixels / 4
            }
            adapter = fontsFastAdapter
        }

        setOnClickOnItem()
        setLongClickOnItem()
    }

    /**
     * Finds the row by font id. In the favorites category a found row is removed; in other
     * categories it is redrawn. When the font is not listed, the whole list reloads so newly
     * matching fonts appear.
     */
    fun updateFontStatus(font: CustomFont) {
        val index = fontsItemAdapter.adapterItems.indexOfFirst {
            val itemFont = (it as? FontItem)?.font

            itemFont?.id == font.id
        }

        if (index != -1) {
            if (category == FontCatalog.categoryFavorite) {
                fontsItemAdapter.remove(index)
            } else {
                fontsFastAdapter.notifyAdapterItemChanged(index)
            }
        } else {
            viewLifecycleOwner.lifecycleScope.launch {
                setupData()
            }
        }
    }

    private fun removeUserFonts() {
        // Ids are read on the main thread before switching to IO, so later selection changes do
        // not affect what is removed.
        val selectedIds = fontsFastAdapter.getSelectExtension().selectedItems.map { it.identifier }
        // Each id is unfavorited and marked inactive in the catalog.
        lifecycleScope.launch(Dispatchers.IO) {
            selectedIds.forEach { identifier ->
                val fontId = identifier.toInt()
                StudioLib.getFontCatalog().getFontById(fontId).removeFromFavorite()
                StudioLib.getFontCatalog().setFontInactive(fontId)
            }

            withContext(Dispatchers.Main) {
                textComponent?.let {
                    // If the component's backgroundColor no longer resolves to a font, the
                    // catalog's defaultFont is posted as the new selection.
                    if (StudioLib.getFontCatalog().getFontById(it.backgroundColor) == null) {
                        val font = StudioLib.getFontCatalog().defaultFont
                        fontsViewModel.postEvent(FontAction.FontSelection(font!!, false, false))
                    }
                }

                // Leaves multi-selection, then onMyFontAdded reloads the user list and scrolls to
                // the top.
                clearSelected(fontsFastAdapter)
                onMyFontAdded()
            }
        }
    }

    private fun showRemoveUserFontsDialog() {
        // Any dismissal clears the multi-selection; only the positive button removes the selected
        // fonts.
        SimpleDialog.newBuilder()
            .setTitle(R.string.delete_selected_fonts)
            .setMessage(R.string.keep_or_remove_font_choice)
            .setPositiveButton(R.string.remove)
            .setNegativeButton(R.string.keep)
            .build()
            .setDismissListener {
                clearSelected(fontsFastAdapter)
            }
            .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                override fun onPositive() {
                    removeUserFonts()
                }
            })
            .show(requireActivity())
    }
}
