/*
 * Lets the user choose a path for the selected TextEditorComponent's text, flip it, and tune its
 * offset, vertical position and text size. One ItemAdapter is refilled with either the path
 * miniatures or the three option tools, and isPathOptionsShowing records which list is showing.
 * Two TextCookie copies are kept: oldState is captured when a component is selected and newState
 * follows every edit; both are saved to and restored from the instance state bundle. Each edit
 * runs between onStartChange and onStopChange, is written to both newState.textPathCookie and the
 * component's textPathDetails, and is followed by invalidate so the component redraws.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.TextPathManager
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension
import app.miniature.BackgroundMiniatureItem
import app.miniature.TintedIconItem
import app.miniature.ToolItem
import kotlinx.coroutines.launch
import com.ixlevia.posters.R

class TextPathOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextEditorComponent>() {

    companion object {
        const val TAG = "TextPathOptionsFragment"

        @JvmStatic
        fun newInstance() = TextPathOptionsFragment()

        /**
         * Truncates rather than rounds, e.g. 0.756F gives 75.
         */
        fun toPercent(value: Float): Int = (value * 100).toInt()

        /**
         * Inverse scaling, e.g. 75 gives 0.75F.
         */
        fun fromPercent(progress: Int): Float = progress / 100F
    }

    // <editor-fold desc="Fields">

    private var isPathOptionsShowing = false

    /**
     * oldState only changes on selection, on restore, and when options are applied in
     * onApplyClick; newState is what the bottom bar and list selection read.
     */
    private val oldState = TextCookie()
    private val newState = TextCookie()

    /**
     * Its contents are swapped between the path list and the options list, and item identifiers
     * drive both selection and click dispatch.
     */
    private val itemAdapter: ItemAdapter<IItem<out RecyclerView.ViewHolder>> = ItemAdapter()
    private val fastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> = FastAdapter.with(itemAdapter)

    // </editor-fold>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_text_path_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring sets isStateRestored so that onNewComponentSelected keeps these cookies
        // instead of overwriting them from the component; this runs before the adapter and bottom
        // bar are built because both read newState.
        savedInstanceState?.let { restoredState ->
            isStateRestored = true
            oldState.copyFrom(restoredState.getParcelable("OLD_STATE_KEY"))
            newState.copyFrom(restoredState.getParcelable("NEW_STATE_KEY"))
        }

        RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.recyclerSpacing))

        setupRecyclerViewAdapter()

        fillBottomBarMain()

        // Runs in the view's lifecycle scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
        }
    }

    override fun onNewComponentSelected() {
        val selected = selectedComponentProvider?.selectedComponent
        if (selected is TextEditorComponent) {
            // The restored flag is used once and then cleared, so any later selection copies the
            // component's current cookie into both states.
            if (!isStateRestored) {
                val cookie = selected.cookie
                oldState.copyFrom(cookie)
                newState.copyFrom(cookie)
            }
            isStateRestored = false
            component = selected

        } else {
            component = null
        }

        // A textPathId other than -1 (a missing cookie also counts as -1) puts the component into
        // path mode.
        if ((newState.textPathCookie?.textPathId ?: -1) != -1) {
            component?.setPathMode(true)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_flip_horizontal -> onFlipHorizontalClick()
            R.id.bottom_bar_flip_vertical -> onFlipVerticalClick()
            R.id.bottom_bar_cross_button -> onCrossButtonClick()
            R.id.bottom_bar_apply_button -> onApplyClick()
        }
    }

    /**
     * While the options list is showing, back only returns to the path list and reports false;
     * otherwise path mode is switched off and true is returned.
     */
    override fun onBackPressed(): Boolean {
        if (isPathOptionsShowing) {
            hidePathOptionsMenu()
            return false
        }

        component?.setPathMode(false)

        return true
    }

    private fun onFlipHorizontalClick() {
        component?.let {
            onStartChange()

            // The new value comes from the component's current details, not from newState; if
            // newState has no path cookie, only the component changes.
            val isFlipped = !it.textPathDetails.isFlipHorizontal
            newState.textPathCookie?.isFlipHorizontal = isFlipped

            it.textPathDetails.isFlipHorizontal = isFlipped
            onStopChange()
            it.invalidate()
        }
    }

    private fun onFlipVerticalClick() {
        component?.let {
            onStartChange()

            val isFlipped = !it.textPathDetails.isFlipVertical
            newState.textPathCookie?.isFlipVertical = isFlipped

            it.textPathDetails.isFlipVertical = isFlipped
            onStopChange()
            it.invalidate()
        }
    }

    /**
     * In options mode, apply commits offset, alignment and size from newState into oldState, using
     * 0F where newState has no cookie, and returns to the path list; otherwise it leaves path mode
     * and informs the parent fragment.
     */
    private fun onApplyClick() {
        if (isPathOptionsShowing) {
            oldState.textPathCookie?.let {
                it.leftOffset = newState.textPathCookie?.leftOffset ?: 0F
                it.verticalAlign = newState.textPathCookie?.verticalAlign ?: 0F
                it.textSizeMultiplier = newState.textPathCookie?.textSizeMultiplier ?: 0F
            }

            hidePathOptionsMenu()
        } else {
            component?.setPathMode(false)
            notifyParentFragmentOnApplyPressed()
        }
    }

    /**
     * Removes the path inside a single change bracket, then goes back through the activity.
     */
    private fun onCrossButtonClick() {
        hidePathOptionsMenu()

        onStartChange()
        component?.setTextPath(null)
        onStopChange()

        activity?.onBackPressed()
    }

    private fun onPathHOffsetClick() {
        // The scroll bar starts at the stored value as a percent, or at 0 when there is no cookie.
        fillBottomBar(R.id.scroll_bar_path_offset, toPercent(newState.textPathCookie?.leftOffset ?: 0F))
    }

    private fun onPathVPositionClick() {
        fillBottomBar(R.id.scroll_bar_path_position, toPercent(newState.textPathCookie?.verticalAlign ?: 0F))
    }

    private fun onPathTextSizeClick() {
        fillBottomBar(R.id.scroll_bar_path_text_size, toPercent(newState.textPathCookie?.textSizeMultiplier ?: 0F))
    }

    /**
     * onStartChange runs before super here and onStopChange after super below, so a whole drag is
     * treated as one change.
     */
    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    override fun onValueChanged(scrollBar: CustomScrollBar) {
        // Progress is shifted by 50 before scaling: progress 25 gives fromPercent(75) = 0.75F, and
        // progress 0 gives 0.5F.
        val value = fromPercent(scrollBar.progress + 50)
        component?.let { component ->
            when (scrollBar.id) {
                R.id.scroll_bar_path_offset -> {
                    newState.textPathCookie?.leftOffset = value
                    component.textPathDetails.leftOffset = value
                    component.invalidate()
                }

                R.id.scroll_bar_path_position -> {
                    newState.textPathCookie?.verticalAlign = value
                    component.textPathDetails.verticalAlign = value
                    component.invalidate()
                }

                R.id.scroll_bar_path_text_size -> {
                    newState.textPathCookie?.textSizeMultiplier = value
                    component.textPathDetails.textSizeMultiplier = value
                    component.invalidate()
                }
            }
        }
    }

    /**
     * The keys must match the ones read in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("OLD_STATE_KEY", oldState)
        outState.putParcelable("NEW_STATE_KEY", newState)
    }

    /**
     * The back icon comes first, followed by one miniature per path from TextPathManager;
     * getItemPathPosition looks up the current path among these items.
     */
    private fun createPathItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        val itemList = mutableListOf<IItem<out RecyclerView.ViewHolder>>()
        itemList.add(TintedIconItem(R.id.back_button, R.drawable.ic_back))
        itemList.addAll(TextPathManager.getInstance().pathList.map { miniature ->
            BackgroundMiniatureItem(miniature)
        })
        return itemList
    }

    /**
     * The tool identifiers are the same TextCanvas ids that the ToolItem branch of the click
     * listener matches.
     */
    private fun createPathOptionsItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        val itemList = mutableListOf<IItem<out RecyclerView.ViewHolder>>()
        itemList.add(TintedIconItem(R.id.back_button, R.drawable.ic_back,
            width = resources.getDimensionPixelSize(R.dimen.itemWidth)))
        itemList.add(ToolItem(TextCanvas.verticalPositionId(), R.string.vertical_position, R.drawable.ic_vertical_position))
        itemList.add(ToolItem(TextCanvas.horizontalOffsetId(), R.string.horizontal_offset, R.drawable.ic_horizontal_offset))
        itemList.add(ToolItem(TextCanvas.textSizeId(), R.string.text_size, R.drawable.ic_text_size))
        return itemList
    }

    /**
     * A linear search for the item whose identifier equals the current textPathId; it returns -1
     * when nothing matches or no path is set.
     */
    private fun getItemPathPosition(): Int {
        val selectedPath = newState.textPathCookie?.textPathId ?: -1
        for ((counter, item) in itemAdapter.itemList.items.withIndex()) {
            if (item.identifier == selectedPath.toLong()) {
                return counter
            }
        }
        return -1
    }

    /**
     * The cross button appears only when a path is chosen; the apply button always ends the bar.
     */
    private fun fillBottomBar(scrollBarId: Int, progress: Int) {
        bottomBar.removeAllViews()
        if ((newState.textPathCookie?.textPathId ?: -1) != -1) {
            bottomBar.addCrossButton()
        }
        bottomBar.addScrollBar(50, scrollBarId, progress)
        bottomBar.addApplyButton()
    }

    /**
     * Cross and flip buttons appear only when a path is chosen, so both are added again after a
     * miniature is picked.
     */
    private fun fillBottomBarMain() {
        bottomBar.removeAllViews()
        if ((newState.textPathCookie?.textPathId ?: -1) != -1) {
            bottomBar.addCrossButton()
            bottomBar.addFlipButtons()
        }
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    /**
     * Single selection with item updates; the current path is preselected by identifier, firing
     * the selection event and ignoring the selectable flag.
     */
    private fun setupRecyclerViewAdapter() {
        itemAdapter.set(createPathItemList())
        fastAdapter.getSelectExtension().apply {
            isSelectable = true
            multiSelect = false
            selectWithItemUpdate = true
            selectByIdentifier((newState.textPathCookie?.textPathId ?: -1).toLong(), fireEvent = true, considerSelectableFlag = false)
        }

        // A long press opens the options only on a miniature that is already selected; in every
        // other case the listener returns false, so the press is not consumed.
        fastAdapter.onLongClickListener = onLongClickListener@{ _, _, item, _ ->
            if (item is BackgroundMiniatureItem) {
                if (item.isSelected) {
                    showPathOptionsMenu()
                    return@onLongClickListener true
                }
            }
            return@onLongClickListener false
        }

        fastAdapter.onClickListener = onClickListener@{ _, _, item, _ ->
            when (item) {
                is TintedIconItem -> {
                    // The back icon leaves the options list if it is open, otherwise it goes back
                    // through the activity.
                    if (isPathOptionsShowing) {
                        hidePathOptionsMenu()
                    } else {
                        activity?.onBackPressed()
                    }
                }

                is BackgroundMiniatureItem -> {
                    // The path change, path mode and new textPathId all fall inside one change
                    // bracket, and the bottom bar is rebuilt so the cross and flip buttons show.
                    item.isSelected = true
                    onStartChange()
                    component?.setTextPath(TextPathManager.getInstance().getPath(item.identifier.toInt()))
                    component?.setPathMode(true)
                    newState.textPathCookie?.textPathId = item.identifier.toInt()

                    fillBottomBarMain()
                    onStopChange()
                }

                is ToolItem -> {
                    when (item.identifier.toInt()) {
                        TextCanvas.horizontalOffsetId() -> onPathHOffsetClick()
                        TextCanvas.verticalPositionId() -> onPathVPositionClick()
                        TextCanvas.textSizeId() -> onPathTextSizeClick()
                    }
                }
            }
            return@onClickListener true
        }

        // Item animations are turned off before the adapter is attached.
        recyclerView.itemAnimator = null
        recyclerView.adapter = fastAdapter

        // Brings the selected path into view, using the index found by getItemPathPosition.
        scrollToPosition(getItemPathPosition())
    }

    private fun showPathOptionsMenu() {
        // The path list's scroll position is saved before the list is replaced;
        // hidePathOptionsMenu restores it after putting the list back.
        saveRecyclerViewScrollState()
        isPathOptionsShowing = true
        itemAdapter.set(createPathOptionsItemList())
        fastAdapter.getSelectExtension().apply {
            // The text size tool is preselected each time the options list opens.
            selectByIdentifier(TextCanvas.textSizeId().toLong(), fireEvent = true, considerSelectableFlag = false)
        }
    }

    /**
     * Order matters: the path list is set first, so reselecting the current path and restoring the
     * scroll position act on the refilled list.
     */
    private fun hidePathOptionsMenu() {
        isPathOptionsShowing = false
        itemAdapter.set(createPathItemList())
        fillBottomBarMain()
        fastAdapter.getSelectExtension().apply {
            selectByIdentifier((newState.textPathCookie?.textPathId ?: -1).toLong(), fireEvent = true, considerSelectableFlag = false)
        }
        restoreRecyclerViewScrollState()
    }
}
