/*
 * Lets the user pick and tune a background for the selected text component, using one horizontal
 * list that swaps between a three-entry main menu and lists of figure templates or bubble shapes.
 * Each click writes the choice straight onto the component and into newState, bracketed by
 * onStartChange and onStopChange. A long press on the already selected entry hides the list and
 * opens a child editor in the fragments container. Back and apply first close that child, re-read
 * newState from the component and show the list again; only a later press finishes editing. Both
 * state snapshots survive recreation through the saved instance state.
 */
package com.ixlevia.photostudio.visual.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.BubbleStore
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.TextEditorTemplateStore
import com.ixlevia.photostudio.utils.removeFragmentIfStateAllows
import com.ixlevia.photostudio.utils.replaceFragment
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension
import app.imagecache.DefaultImageCache
import app.miniature.BasicMiniatureItem
import app.miniature.SimpleMiniatureItem
import app.miniature.TintedIconItem
import app.miniature.ToolItem
import kotlinx.coroutines.launch
import app.listeners.ApplyPressedListener
import app.listeners.CustomScrollBarListener
import app.listeners.ScrollBarValueListener
import model.BubbleModel
import model.EditorTemplateModel
import com.ixlevia.posters.R

/**
 * Thickness changes arrive through ScrollBarValueListener, from the bar that fillBottomBar adds
 * only for figure lists.
 */
class TextBackgroundOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextEditorComponent>(),
    ScrollBarValueListener {

    companion object {
        private const val ARG_SHOW_BLUR_OPTION = "ARG_SHOW_BLUR_OPTION"
        const val TAG: String = "TextBackgroundOptionsFragment"

        @JvmStatic
        fun newInstance(showBlurOption: Boolean): TextBackgroundOptionsFragment {
            val fragment = TextBackgroundOptionsFragment()
            val args = Bundle().apply { putBoolean(ARG_SHOW_BLUR_OPTION, showBlurOption) }
            fragment.arguments = args
            return fragment
        }

        // Maps a thickness value to a scroll bar progress centered on 0
        fun toProgress(value: Float): Int {
            return (value * 100 / AppConstants.thumbnailSize).toInt() - 50
        }

        /**
         * Inverse of toProgress: progress -50 gives 0, 0 gives T/2 and 50 gives T, as a float with
         * no rounding.
         */
        fun toScale(progress: Int): Float {
            return (progress + 50) * AppConstants.thumbnailSize.toFloat() / 100
        }
    }

    private lateinit var recyclerViewContainer: ViewGroup

    /**
     * oldState is filled from the component's cookie on first selection and receives the reset
     * defaults; newState follows every selection and is reloaded after a child editor closes.
     */
    private val oldState = TextCookie()
    private val newState = TextCookie()

    /**
     * Decides in fillBottomBar whether the thickness bar is shown; it is set by whichever list was
     * opened last.
     */
    private var backgroundType = BackgroundTypeCategory.NONE

    /**
     * itemAdapter and fastAdapter hold the figure or shape entries, while the main pair holds the
     * menu; the recycler view is pointed at one pair or the other instead of refilling a single
     * adapter.
     */
    private val itemAdapter: ItemAdapter<IItem<out RecyclerView.ViewHolder>> = ItemAdapter()
    private val fastAdapter = FastAdapter.with(itemAdapter)
    private val mainItemAdapter: ItemAdapter<IItem<out RecyclerView.ViewHolder>> = ItemAdapter()
    private val mainFastAdapter = FastAdapter.with(mainItemAdapter)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_text_background, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The flag stops onNewComponentSelected from overwriting the restored snapshots with the
        // component's current cookie.
        if (savedInstanceState != null) {
            isStateRestored = true
            oldState.copyFrom(savedInstanceState.getParcelable("OLD_STATE_KEY"))
            newState.copyFrom(savedInstanceState.getParcelable("NEW_STATE_KEY"))
        }

        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)

        // setupRecyclerView attaches fastAdapter, and showMainMenu then swaps in mainFastAdapter,
        // so the menu is what appears first.
        setupRecyclerViewAdapter()
        setupRecyclerView()
        showMainMenu()

        // Opens the list that matches the current background once the component is known
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            if (newState.isVertical) {
                showFiguresBackgroundList()
            } else if (newState.bubbleId > -1) {
                showShapesBackgroundList()
            } else if (newState.shapeType != ShapeType.NONE) {
                showFiguresBackgroundList()
            }
        }
    }

    private fun setupRecyclerViewAdapter() {
        // Returning false leaves the click unconsumed. The figure entry uses secondId and the
        // shape entry firstId, and the when branches match them the same way.
        mainFastAdapter.onClickListener = { _, _, item, _ ->
            if (item is TintedIconItem) {
                requireActivity().onBackPressed()
            } else if (item is ToolItem) {
                when (item.identifier.toInt()) {
                    TextOptionsViewIds.secondId -> showFiguresBackgroundList()
                    TextOptionsViewIds.firstId -> showShapesBackgroundList()
                }
            }
            false
        }

        // Single selection with item updates keeps exactly one highlighted entry, which the
        // long-press handler relies on through isSelected.
        val selectExtension = fastAdapter.getSelectExtension()
        selectExtension.isSelectable = true
        selectExtension.multiSelect = false
        selectExtension.selectWithItemUpdate = true

        // A long press only opens an editor when it lands on the entry already selected; a long
        // press on any other entry returns false and does nothing here.
        fastAdapter.onLongClickListener = { _, _, item, _ ->
            when {
                item is TintedIconItem -> {
                    requireActivity().onBackPressed()
                    true
                }

                item.isSelected -> {
                    if (item is SimpleMiniatureItem) {
                        onEditBubbleBackground()
                    } else if (item is BasicMiniatureItem) {
                        onEditSimpleBackground()
                    }
                    true
                }

                else -> false
            }
        }

        fastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> onBackPressed()

                is SimpleMiniatureItem -> onSelectBubbleBackground(item.miniature.id)

                is BasicMiniatureItem -> onSelectSimpleBackground(item.miniature.id)
            }

            false
        }
    }

    /**
     * Drops cached thumbnails of both model types so they are not kept after the list views are
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DefaultImageCache.obtain().clear2(EditorTemplateModel::class.java)
        DefaultImageCache.obtain().clear2(BubbleModel::class.java)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("OLD_STATE_KEY", oldState)
        outState.putParcelable("NEW_STATE_KEY", newState)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_apply_button -> onApplyChanges()

            R.id.bottom_bar_reset_and_close_button -> onResetButtonClick()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results are forwarded so a child editor in the fragments container can receive them.
        val fragment = childFragmentManager.findFragmentById(R.id.fragments_container)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed(): Boolean {
        val fragment = childFragmentManager.findFragmentById(R.id.fragments_container)
        // An open child handles back first; only when it reports true is it removed and the list
        // shown again. Either way false is returned, so the press never goes further while a child
        // exists.
        if (fragment is CustomScrollBarListener) {
            if (fragment.onBackPressed()) {
                setBackgroundMenuVisible(true)
                childFragmentManager.removeFragmentIfStateAllows(fragment)
                refreshNewState()
                onStopChange()
            }

            return false
        }

        // Vertical text never leaves the figure list for the main menu, so back goes straight to
        // finishing editing. True is returned only on that last path.
        if (!newState.isVertical && recyclerView.adapter != mainFastAdapter) {
            recyclerView.adapter = mainFastAdapter
            return false
        }

        component?.finishEditing()
        return true
    }

    override fun onNewComponentSelected() {
        // The state flag is cleared after the first component, so a later selection copies its
        // cookie into both snapshots again.
        component = selectedComponentProvider?.getSelectedComponent() as? TextEditorComponent
        component?.let {
            if (!isStateRestored) {
                val cookie = it.getCookie()
                oldState.copyFrom(cookie)
                newState.copyFrom(cookie)
            }
            isStateRestored = false
        }
    }

    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        // onStartChange runs before the base handling, and onStopChange after it, so one drag of
        // the bar is framed by a single start and stop.
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    override fun onValueChanged(scrollBar: CustomScrollBar) {
        component?.let {
            // newState reads the thickness back from the component instead of storing the computed
            // scale, so it holds whatever the component accepted.
            it.setThickness(toScale(scrollBar.progress))
            newState.thickness = it.getThickness()
            it.invalidate()
        }
    }

    override fun showDownloadedPackContent(packId: Int) {
        val fragment = childFragmentManager.findFragmentById(R.id.fragments_container)
        // Only children built on the recycler-view base class take pack content; any other child,
        // or none, makes this a no-op.
        if (fragment is BaseOptionsFragmentWithRecyclerView<*>) {
            fragment.showDownloadedPackContent(packId)
        }
    }

    fun onPackagePurchased() {
        val fragment = childFragmentManager.findFragmentById(R.id.fragments_container)
        if (fragment is TextBackgroundSimpleOptionsFragment) {
            fragment.onPackagePurchased()
        }
    }

    fun onReplaceInvalidTexture() {
        val fragment = childFragmentManager.findFragmentById(R.id.fragments_container)
        if (fragment is TextBackgroundSimpleOptionsFragment) {
            fragment.onReplaceInvalidTexture()
        }
    }

    private fun showMainMenu() {
        backgroundType = BackgroundTypeCategory.NONE

        // The menu ids are the ones matched in the main click listener; the back entry uses
        // R.id.back_button.
        val itemsList = listOf<IItem<out RecyclerView.ViewHolder>>(
            TintedIconItem(R.id.back_button, R.drawable.ic_back),
            ToolItem(TextOptionsViewIds.secondId, R.string.figure, R.drawable.ic_figure_off),
            ToolItem(TextOptionsViewIds.firstId, R.string.shape, R.drawable.ic_shape_off)
        )

        mainItemAdapter.set(itemsList)
        fillBottomBar()

        if (recyclerView.adapter != mainFastAdapter) {
            recyclerView.adapter = mainFastAdapter
        }
    }

    private fun setupRecyclerView() {
        RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.tool_size))
        recyclerView.adapter = fastAdapter
        recyclerView.itemAnimator = null
    }

    private fun createShapesList(): List<IItem<out RecyclerView.ViewHolder>> {
        val result = ArrayList<IItem<out RecyclerView.ViewHolder>>()
        // The back entry is placed first and the bubbles from BubbleStore follow in store order.
        result.add(TintedIconItem(R.id.back_button, R.drawable.ic_back))

        val miniatures = BubbleStore.getInstance().bubbles
        val miniatureItems = miniatures.map { SimpleMiniatureItem(it) }
        result.addAll(miniatureItems)

        return result
    }

    private fun createFiguresList(): List<IItem<out RecyclerView.ViewHolder>> {
        val result = ArrayList<IItem<out RecyclerView.ViewHolder>>()
        result.add(TintedIconItem(R.id.back_button, R.drawable.ic_back))

        // The templates come from TextEditorTemplateStore, each wrapped as a BasicMiniatureItem.
        val miniatures = TextEditorTemplateStore.getInstance().templates
        val miniatureItems = miniatures.map { BasicMiniatureItem(it) }
        result.addAll(miniatureItems)

        return result
    }

    private fun showShapesBackgroundList() {
        backgroundType = BackgroundTypeCategory.SHAPES

        itemAdapter.set(createShapesList())
        // Shape entries are looked up by the current bubbleId as their identifier, so the active
        // bubble is scrolled to and selected.
        val adapterPosition = itemAdapter.getAdapterPosition(newState.bubbleId.toLong())
        scrollToPosition(adapterPosition)
        fillBottomBar()

        val selectExtension = fastAdapter.getSelectExtension()
        // Selection is applied after the list is filled and scrolled, so it targets the new items.
        selectExtension.select(adapterPosition, true, false)

        if (recyclerView.adapter != fastAdapter) {
            recyclerView.adapter = fastAdapter
        }
    }

    private fun showFiguresBackgroundList() {
        backgroundType = BackgroundTypeCategory.FIGURES

        itemAdapter.set(createFiguresList())
        // Figure entries are looked up by the ordinal of the current shape type, so identifiers
        // must match ShapeType ordinals.
        val adapterPosition = itemAdapter.getAdapterPosition(newState.shapeType.ordinal.toLong())
        scrollToPosition(adapterPosition)
        fillBottomBar()

        val selectExtension = fastAdapter.getSelectExtension()
        selectExtension.select(adapterPosition, true, false)

        if (recyclerView.adapter != fastAdapter) {
            recyclerView.adapter = fastAdapter
        }
    }

    private fun fillBottomBar() {
        bottomBar.removeAllViews()

        // The && binds first: the reset button appears for (not vertical and a bubble set) or any
        // shape set. A vertical text with bubbleId 3 and no shape gets no reset button.
        if (!newState.isVertical && newState.bubbleId > -1 || newState.shapeType != ShapeType.NONE) {
            bottomBar.addResetAndCloseButton()
        }

        // The thickness bar appears only in the figure list and only for shape types with an
        // ordinal below 6. Without a component the progress comes from thickness 0, which is -50.
        if (backgroundType == BackgroundTypeCategory.FIGURES && newState.shapeType.ordinal < 6) {
            val progress = toProgress(component?.getThickness() ?: 0f)
            bottomBar.addScrollBar(0, R.id.scroll_bar_thickness, progress)
        } else {
            bottomBar.addEmptyLayout()
        }

        // The apply button is always added last, after the reset button if any and after either
        // the bar or the empty layout.
        bottomBar.addApplyButton()
    }

    private fun onResetButtonClick() {
        // The defaults are written into oldState, not newState, and are then pushed to the
        // component only when its decoration differs, so an unchanged text records no change.
        oldState.apply {
            bubbleId = -1
            drawType = DrawType.COLOR
            shapeType = ShapeType.NONE
            backgroundTextureId = -1
            backgroundOpacity = 128
            backgroundColor = 0
        }

        component?.let {
            val cookie = it.getCookie()
            if (oldState.hasDifferentDecoration(cookie)) {
                onStartChange()
                cookie.copyFields(oldState, true)
                it.applyCookie(cookie)
                onStopChange()
            }
        }

        // The menu is restored before the activity back call, so a horizontal text leaves the
        // lists on the way out.
        if (!newState.isVertical && recyclerView.adapter != mainFastAdapter) {
            recyclerView.adapter = mainFastAdapter
        }

        activity?.onBackPressed()
    }

    private fun onSelectSimpleBackground(backgroundId: Int) {
        onStartChange()

        // Picking a figure clears any bubble; the shape type is derived from the clicked template
        // id.
        newState.bubbleId = -1
        newState.shapeType = DrawFigureBgHelper.getShapeType(backgroundId)

        component?.let {
            // Shape types with an ordinal below 6 drop any texture and fall back to drawing with a
            // color; higher ones keep their texture settings.
            if (newState.shapeType.ordinal < 6) {
                newState.backgroundTextureId = -1
                it.setBackgroundTextureId(-1)
                it.setDrawType(DrawType.COLOR)
            }

            it.setBubbleId(-1)
            it.setShapeType(newState.shapeType, true)
        }

        fillBottomBar()
        onStopChange()
    }

    private fun onSelectBubbleBackground(bubbleId: Int) {
        onStartChange()

        // A bubble and a shape type are exclusive here: the shape is cleared and drawing switches
        // to SVG.
        newState.bubbleId = bubbleId
        newState.shapeType = ShapeType.NONE
        component?.let {
            it.setDrawType(DrawType.SVG)
            it.setShapeType(ShapeType.NONE, false)
            it.setBubbleId(bubbleId)
        }

        fillBottomBar()
        onStopChange()
    }

    private fun onEditSimpleBackground() {
        onStartChange()
        setBackgroundMenuVisible(false)

        // The blur option is read from the arguments given to newInstance and defaults to false
        // when absent.
        val showBlurOption = (arguments?.get(ARG_SHOW_BLUR_OPTION) as? Boolean) ?: false
        val fragment = TextBackgroundSimpleOptionsFragment.newInstance(showBlurOption)
        childFragmentManager.replaceFragment(R.id.fragments_container, fragment, "TextBackgroundSimpleOptionsFragment")
    }

    private fun onEditBubbleBackground() {
        // onStartChange opens a change here, and onStopChange only runs when the child is closed
        // through back or apply.
        onStartChange()
        setBackgroundMenuVisible(false)
        val fragment = TextBackgroundBubbleOptionsFragment()
        childFragmentManager.replaceFragment(R.id.fragments_container, fragment, "TextBackgroundBubbleOptionsFragment")
    }

    private fun setBackgroundMenuVisible(isVisible: Boolean) {
        recyclerViewContainer.isVisible = isVisible
    }

    private fun refreshNewState() {
        // Without a component newState keeps its previous values.
        component?.let {
            val cookie = it.getCookie()
            newState.copyFrom(cookie)
        }
    }

    private fun onApplyChanges() {
        // Apply with an editor child open only closes the child and returns to the list. A further apply finishes editing
        // and notifies the parent.
        val fragment = childFragmentManager.findFragmentById(R.id.fragments_container)
        if (fragment is ApplyPressedListener) {
            setBackgroundMenuVisible(true)
            childFragmentManager.removeFragmentIfStateAllows(fragment)
            refreshNewState()
            onStopChange()
            return
        }

        // With no child open, editing is finished and the parent is told that apply was pressed.
        component?.finishEditing()
        notifyParentFragmentOnApplyPressed()
    }

    /**
     * NONE stands for the main menu and is set again by showMainMenu.
     */
    private enum class BackgroundTypeCategory {
        FIGURES, SHAPES, NONE
    }
}
