/*
 * Shows a horizontal list that is either the filter packs (categories) or the filters of one pack,
 * and edits the filter state held in the activity-scoped LayerPhotoViewModel. Taps on list rows
 * call viewModel.setFilter; the filterIdLive observer then moves the selection highlight, scrolls,
 * and refreshes the bottom bar's reset button and seekbar. One ItemAdapter is refilled whenever
 * the view switches between categories and filters. The category list's scroll state is saved in
 * recyclerViewState on entering a pack and restored on leaving it. onViewCreated builds the list
 * and bottom bar first and registers the observers last.
 */
package com.ixlevia.posters.ui.fragment

import app.listeners.PositionListener
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.lib.data.Filter
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.addFragmentAttachedListener
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.posters.R
import app.binding.RecyclerContainerBinding as FragmentFiltersBinding
import com.ixlevia.posters.ui.view.AppPackContentDialog
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension
import app.context.StudioLib
import app.ui.decor2.LinearSpacingDecoration
import app.filter.FilterManager
import app.ui.filter.CategoryItem
import app.ui.filter.CategorySelectionItem
import app.ui.filter.FilterAdapterItem
import app.packs.install.PackInstallManager
import app.miniature.TintedIconItem
import app.model2.LayerState2
import viewutil.viewBinding

class FiltersFragment : Fragment(R.layout.fragment_filters),
    View.OnClickListener,
    View.OnKeyListener,
    SeekBar.OnSeekBarChangeListener {

    private val binding by viewBinding(FragmentFiltersBinding::bind)
    /**
     * Scoped to the host activity, so filter changes made here are seen by the activity and by any
     * other fragment using the same view model.
     */
    private val viewModel by activityViewModels<LayerPhotoViewModel>()

    /**
     * resetBtn and seekBar stay null until setupBottomBar runs, so every use goes through a safe
     * call.
     */
    private var resetBtn: View? = null
    private var seekBar: AppCompatSeekBar? = null
    /**
     * Captured by showCategory just before the category rows are replaced, and handed back to the
     * layout manager by backToCategories.
     */
    private var recyclerViewState: Parcelable? = null

    /**
     * The whole list is swapped in place. Rows are found by identifier: pack itemId for
     * categories, filter id for filters, and R.id.back_btn for the back row.
     */
    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    /**
     * Set only when the fragment opens with a filter already chosen. The first return to
     * categories consumes it and scrolls to that filter's pack instead of restoring saved scroll
     * state.
     */
    private var scrollToSelectedCategoryOnBack = false

    /**
     * After rebuilding the category rows, the selection is cleared and set again, so the
     * highlighted pack matches viewModel.filterId rather than whatever was selected before.
     */
    private fun backToCategories() {
        itemAdapter.set(createCategoriesItemList())
        if (scrollToSelectedCategoryOnBack) {
            scrollToSelectedCategoryOnBack = false
            scrollToCategory(FilterManager.getInstance().findPackOfFilter(viewModel.filterId))
        } else {
            binding.recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
        }
        clearSelection()
        selectCurrentCategory()
    }

    private fun clearSelection() {
        val select = fastAdapter.getSelectExtension()
        // Skips the deselect call when nothing is selected.
        if (select.selections.isNotEmpty()) {
            select.deselect(select.selections.toMutableList())
        }
    }

    private fun createCategoriesItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        // category 21 goes first as a selection item, the rest follow as plain categories
        val categories = FilterManager.getInstance()
            .packList
            .asSequence()
            .filterNot { item: LayerState2 ->
                item.itemId == 21
            }
            .map { item: LayerState2 -> CategoryItem(item) }
        val list = mutableListOf<IItem<out RecyclerView.ViewHolder>>()
        list.add(CategorySelectionItem(FilterManager.getInstance().getPack(21)))
        list.addAll(categories)
        return list
    }

    private fun createFilterItemList(categoryId: Int): List<IItem<out RecyclerView.ViewHolder>> {
        val list = mutableListOf<IItem<out RecyclerView.ViewHolder>>()
        // The back row is always at position 0, ahead of the pack's filters, so onKey can detect
        // the filter view by looking up this id.
        list.add(TintedIconItem(R.id.back_btn, R.drawable.ic_back_button))
        val filters = FilterManager.getInstance().getFiltersForPack(categoryId)
        list.addAll(filters.map { FilterAdapterItem(it, true) })
        return list
    }

    private fun isFilterLocked(filterId: Int): Boolean {
        // Id 0 means no filter and is never locked. An id that getFilter cannot resolve is also
        // treated as unlocked.
        return if (filterId == 0) {
            false
        } else FilterManager.getInstance().getFilter(filterId)?.let {
            isFilterLocked(it)
        } ?: false
    }

    private fun observeViewModel() = with(viewModel) {
        photoPathLive.observe(viewLifecycleOwner) {
            // Rebinds every row currently in the adapter when the photo path changes.
            fastAdapter.notifyAdapterItemRangeChanged(0, itemAdapter.adapterItemCount)
        }
        filterIdLive.observe(viewLifecycleOwner) { filterId ->
            clearSelection()
            // Filter and pack ids share one identifier space, so the type check confirms the row
            // found is really a filter. If it is not, the category list is showing and the
            // filter's pack is selected instead. Id 0 only clears the selection.
            if (filterId != 0) {
                val filterPosition = fastAdapter.getPosition(filterId.toLong())
                if (filterPosition > -1 && fastAdapter.getItem(filterPosition) is FilterAdapterItem) {
                    selectFilter(filterId)
                    binding.recyclerView.scrollToPosition(filterPosition)
                } else {
                    val categoryId = FilterManager.getInstance().findPackOfFilter(filterId)
                    selectCategory(categoryId)
                    scrollToCategory(categoryId)
                }
            }
            updateResetButtonState()
            updateSeekbarVisibility()
        }

        adjustmentsLive.observe(viewLifecycleOwner) {
            seekBar?.let { seekBar ->
                val progress: Int =
                    if (FilterManager.isSketchId(it.filterId) || FilterManager.isGlitch23Id(it.filterId)) it.filterLevelProgress else it.filterOpacityProgress
                // The stored value ranges from -50 to 50 and the bar from 0 to 100. A stored 25
                // shows as 75, and onProgressChanged subtracts the 50 again.
                seekBar.progress = progress + 50
            }
        }
    }

    private fun onApplyClick() {
        // A locked filter opens the purchase flow and nothing is committed.
        if (isFilterLocked(viewModel.filterId)) {
            showPurchaseDialog(viewModel.filterId)
            return
        }
        StudioLib.logEventMap("Filter", mapOf("id" to viewModel.filterId.toString()))
        val viewModel = viewModel
        // Adjustments are committed before the "FILTER" command is posted and the screen is
        // closed.
        viewModel.commitAdjustments()
        viewModel.postCommandEvent("FILTER")
        activity?.onBackPressed()
    }

    private fun onCategorySelected(category: LayerState2) {
        val pack = StudioLib.getPacksStore().getPack(category.extraId)
        // For a pack that is not installed, the tapped row's selection is toggled and the download
        // dialog opens instead of the pack's filters.
        if (pack != null && !pack.isInstalled) {
            fastAdapter.getSelectExtension().toggleSelection(fastAdapter.getPosition(category.itemId.toLong()))
            showPackContentDialog(pack)
        } else {
            showCategory(category)
        }
    }

    private fun onFilterSelected(item: Filter) {
        viewModel.setFilter(item.id)
    }

    private fun scrollToCategory(categoryId: Int) {
        val position = fastAdapter.getPosition(categoryId.toLong())
        binding.recyclerView.scrollToPosition(position)
    }

    private fun scrollToFilter(filterId: Int) {
        val position = fastAdapter.getPosition(filterId.toLong())
        // A filter not in the current list (id 0 or one from another pack) scrolls to position 0,
        // where the back row sits. Selecting here fires no events.
        if (position > -1) {
            fastAdapter.getSelectExtension().select(position, false, false)
            binding.recyclerView.scrollToPosition(position)
        } else {
            binding.recyclerView.scrollToPosition(0)
        }
    }

    private fun selectCategory(categoryId: Int) {
        fastAdapter.getSelectExtension().selectByIdentifier(categoryId.toLong(), false, false)
    }

    private fun selectCurrentCategory() {
        val currentFilterId = viewModel.filterId
        if (currentFilterId == 0) {
            return
        }

        val categoryId = FilterManager.getInstance().findPackOfFilter(currentFilterId)
        selectCategory(categoryId)
    }

    private fun selectFilter(filterId: Int) {
        fastAdapter.getSelectExtension().selectByIdentifier(filterId.toLong(), false, false)
    }

    private fun setupBottomBar() {
        binding.bottomBar.apply {
            setOnClickListener(this@FiltersFragment)
            resetBtn = addImageButton(R.id.reset, R.drawable.ic_reset_adjustments)
            // With max 100 and the ±50 offset, the bar's midpoint 50 maps to an adjustment of 0.
            seekBar = (addLayout(R.layout.seekbar) as AppCompatSeekBar).apply {
                id = R.id.filter_progress_bar
                setOnSeekBarChangeListener(this@FiltersFragment)
                max = 100
            }
            addApplyButton()

            // Run after the controls exist so they reflect the filter already set in the view
            // model.
            updateResetButtonState()
            updateSeekbarVisibility()
        }
    }

    private fun setupRecyclerView() = with(binding.recyclerView) {
        // fastAdapter is a fragment field that outlives the view. Detaching it when the view
        // lifecycle ends keeps the destroyed RecyclerView from holding it.
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                binding.recyclerView.adapter = null
            }
        })
        val spacing = resources.getDimensionPixelSize(R.dimen.filters_spacing)
        addItemDecoration(LinearSpacingDecoration(spacing, 0, RecyclerView.HORIZONTAL, true))
        adapter = fastAdapter
        itemAnimator = null
    }

    private fun setupRecyclerViewAdapter() {
        fastAdapter.getSelectExtension().isSelectable = true
        fastAdapter.onLongClickListener = { _, _, item, _ ->
            if (item is FilterAdapterItem && item.allowOpenSettings) {
                onApplyClick()
                true
            } else {
                false
            }
        }
        fastAdapter.onClickListener = { _, _, item, _ ->
            if (item is TintedIconItem) {
                backToCategories()
            } else if (item is FilterAdapterItem) {
                onFilterSelected(item.filter)
            } else if (item is CategoryItem) {
                onCategorySelected(item.category)
            } else if (item is CategorySelectionItem) {
                onCategorySelected(item.category)
            }
            false
        }
    }

    private fun showCategory(category: LayerState2) {
        // Must be saved before set() replaces the category rows, or the position would be lost.
        recyclerViewState = binding.recyclerView.layoutManager?.onSaveInstanceState()
        itemAdapter.set(createFilterItemList(category.itemId))
        scrollToFilter(viewModel.filterId)
    }

    private fun showPackContentDialog(pack: ContentItem<*>) {
        val fragmentManager = requireActivity().supportFragmentManager
        // Registered before the dialog is shown so it catches the dialog as it attaches. When the
        // dialog pops its back stack with a pack id, that pack's filters open only if the pack is
        // now available.
        fragmentManager.addFragmentAttachedListener { f ->
            if (f is AppPackContentDialog) {
                f.popBackStackListener = PositionListener { packId ->
                    FilterManager.getInstance().packList.find { it.extraId == packId }?.let { category ->
                        if (StudioLib.getPacksStore().isPackAvailable(packId)) {
                            showCategory(category)
                        }
                    }
                }
            }
        }
        val dialog = PackInstallManager.attachActivity(requireActivity()).showPackDialog(PackDownloadRequest(pack, 0))
        // Both calls are null-safe because showPackDialog may return no dialog.
        dialog?.doNotClearAllBackStackOnBack()
        dialog?.setDismissOnSuccessfulDownload(true)
    }

    private fun showPurchaseDialog(filterId: Int) {
        val packId = FilterManager.getInstance().getFilter(filterId).packId
        val requireContext = requireActivity() as BaseActivity
        // The callback runs the apply path: it logs the event, posts "FILTER" and closes the
        // screen.
        StudioLib.getWorkspaceView().onActivityAction(requireContext, packId, filterId) {
            StudioLib.logEventMap("Filter", mapOf("id" to filterId.toString()))
            with(viewModel) {
                postCommandEvent("FILTER")
                requireContext.onBackPressed()
            }
        }
    }

    private fun updateResetButtonState() {
        resetBtn?.apply {
            isEnabled = viewModel.filterId != 0
            // With no filter, the reset button is disabled and dimmed to 30% opacity.
            alpha = if (isEnabled) 1f else 0.3f
        }
    }

    private fun updateSeekbarVisibility() {
        seekBar?.visibility =
            if (viewModel.filterId != 0) View.VISIBLE else View.INVISIBLE
    }

    private fun isFilterLocked(filter: Filter): Boolean {
        return StudioLib.getPacksStore().isFree(filter.packId)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.bottom_bar_apply_button) {
            onApplyClick()
        } else if (view.id == R.id.reset) {
            viewModel.resetAdjustments()
            // The button and seekbar are refreshed here directly, without waiting for an observer.
            updateResetButtonState()
            updateSeekbarVisibility()
        }
    }

    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-up of BACK is handled, and it returns true. The key-down returns false.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            // If the back row is present, the filter list is showing, so back returns to the
            // categories. Otherwise the previous adjustments are restored and the screen is closed
            // without committing.
            if (fastAdapter.getPosition(R.id.back_btn.toLong()) != -1) {
                backToCategories()
            } else {
                viewModel.restorePreviousAdjustments()
                viewModel.postCommandEvent("FILTER")
                activity?.onBackPressed()
            }
            true
        } else {
            false
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags write to the view model. The adjustmentsLive observer also sets
        // progress, and this check keeps that update from being written back.
        if (fromUser) {
            if (FilterManager.isSketchId(viewModel.filterId) || FilterManager.isGlitch23Id(viewModel.filterId)) {
                viewModel.setFilterLevel(progress - 50)
            } else {
                viewModel.setFilterOpacity(progress - 50)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // handle back button press
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)

        setupRecyclerView()
        setupRecyclerViewAdapter()
        setupBottomBar()

        viewModel.postFilterEvent(
            "FILTER"
        )

        // With a filter already chosen, the screen opens directly in that filter's pack. If the
        // pack is not installed, onCategorySelected shows the download dialog instead.
        if (viewModel.filterId != 0) {
            scrollToSelectedCategoryOnBack = true
            val categoryId = FilterManager.getInstance().findPackOfFilter(viewModel.filterId)
            val category = FilterManager.getInstance().getPack(categoryId)
            onCategorySelected(category)
        } else {
            itemAdapter.set(createCategoriesItemList())
        }

        // Registered after the rows exist, so the first filterIdLive emission can find and select
        // the current filter.
        observeViewModel()
    }

    companion object {
        /**
         * Identifier for this fragment, fixed as a string constant.
         */
        const val TAG = "FiltersFragment"
    }

}
