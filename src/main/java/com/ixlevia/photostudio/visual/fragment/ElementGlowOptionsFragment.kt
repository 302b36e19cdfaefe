/*
 * Lets the user edit the glow of the selected layer (colour, opacity and size) and either commit
 * or roll back those edits. Two SvgCookies snapshots drive the flow: oldState keeps the values
 * that back-navigation restores, and newState collects the live edits that are pushed to the
 * component as they happen. A horizontal tool list switches between a colour screen and a size
 * screen. The colour screen uses PaletteController, a picker and a full-screen colour-picker
 * preview, and each screen rebuilds the bottom bar. Edits are bracketed by
 * onStartChange/onStopChange calls, and apply, cross and back each leave the innermost open screen
 * first.
 */
package com.ixlevia.photostudio.visual.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.PaletteController
import com.ixlevia.posters.utils.ColorUtils
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import app.context.StudioLib
import app.texture.control.LayerTouchController
import com.mikepenz.fastadapter.select.getSelectExtension
import kotlinx.coroutines.launch
import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener
import app.listeners.RemoveLayerListener
import app.listeners.StateListener
import app.listeners.TextEditListener
import app.miniature.TintedIconItem
import app.miniature.ToolItem
import com.ixlevia.posters.R

/**
 * Fragment offering users the possibility to customize the glow effect of an element
 */
class ElementGlowOptionsFragment : BaseOptionsFragmentWithRecyclerView<LayerTouchController>(),
    ColorActionHandler, ColorEditListener, ColorSelectionListener, StateListener, ColorPicker.ColorPickerListener,
    PaletteView.Listener {

    private var onRemoveSelectedLayerListener: RemoveLayerListener? = null
    private var undoRedoListener: TextEditListener? = null
    private var colorPickerLayout: ColorPickerLayout? = null

    /**
     * Built on first access from the fragment's current view, which is cast to ViewGroup. It
     * therefore must not be touched before onViewCreated or after the view is gone. It starts with
     * its palette hidden and reports colour changes back to this fragment.
     */
    private val colorPickerComponent: PaletteController by lazy {
        val colorPickerParams = getColorPickerParams()
        val rootView = view as ViewGroup
        PaletteController(activity, colorPickerParams, this, rootView, false).apply {
            setColorViewListener(this@ElementGlowOptionsFragment)
            setPaletteVisibility(false)
        }
    }

    /**
     * onStartChange runs before super and onStopChange runs after super. This way every value
     * reported during the drag falls inside one start/stop pair.
     */
    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    override fun onColorPickerColorChanged(color: Int) {
        colorPickerComponent.setPreviewColor(color)
        colorSelected(color)
    }

    /**
     * Whether or not a colour was applied, the palette is shown again and the layer is un-hidden.
     * Only the applied case pushes the layout's colour into the palette and closes the open
     * change.
     */
    override fun onColorPickerHide(isColorApplied: Boolean) {
        colorPickerComponent.setPaletteVisibility(true)
        component?.setHidden(false)

        if (isColorApplied) {
            colorPickerComponent.applyColor(colorPickerLayout!!.color)
            colorPickerComponent.clearSelection()
            onStopChange()
        } else {
            restoreColorFromColorPicker()
        }
    }

    override fun onTouchApplyColor() {
        onApplyChanges()
    }

    override fun onStateChanged() {
        refreshState()
    }

    /**
     * oldState is the rollback snapshot used by onBackPressed. newState holds the values being
     * edited. Both start from SvgCookies(0) until a component is selected.
     */
    private val oldState = SvgCookies(0)
    private val newState = SvgCookies(0)

    private lateinit var recyclerViewContainer: View

    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    /**
     * The menu is built and the size tool preselected synchronously. Reading the selected
     * component, filling in defaults and closing the initial change happen later in the
     * view-lifecycle coroutine, in that order, so defaults are computed from the freshly copied
     * cookies.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        colorPickerLayout = requireActivity().findViewById(R.id.colorPickerLayout)
        recyclerViewContainer = view.findViewById<View>(R.id.recyclerViewContainer)!!

        setupRecyclerViewAdapter()
        setupRecyclerView()
        selectSizeMenu()

        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            initComponentWithDefaultValues()
            // Only a fresh creation ends the change here. After recreation from saved state this
            // call is skipped.
            if (savedInstanceState == null) onStopChange()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each listener is kept only if the host context implements it. Both are cleared again in
        // onDestroyView.
        if (context is RemoveLayerListener) onRemoveSelectedLayerListener = context
        if (context is TextEditListener) undoRedoListener = context
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onRemoveSelectedLayerListener = null
        undoRedoListener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_element_glow_options, container, false)
    }

    /**
     * Both snapshots get the same id and the same cookie values, so the edit starts with no
     * difference to roll back. component is assigned even when the cast yields null.
     */
    override fun onNewComponentSelected() {
        val selected = selectedComponentProvider?.selectedComponent as? LayerTouchController
        selected?.let {
            val cookies = it.copyCookies()
            oldState.id = cookies.id
            newState.id = cookies.id
            oldState.copyFrom(cookies)
            newState.copyFrom(cookies)
        }
        component = selected
    }

    override fun colorSelected(color: Int) {
        newState.glowColor = color
        changeGlowColor(color)
    }

    override fun onAddColor() {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showDefault()
    }

    override fun onPaletteViewColorChanged(color: Int) {
        changeGlowColor(color)
    }

    override fun onPaletteViewHide(isColorApplied: Boolean) {
        colorPickerComponent.setPaletteListener(null)
        if (!isColorApplied) {
            restoreColorFromColorPicker()
        }
    }

    override fun onEditColor(color: Int, colorStrip: Int) {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showWithColors(color, colorStrip)
    }

    /**
     * Each press closes only the innermost open layer: picker, then preview, then palette,
     * returning false each time. Only when none is open does it restore the glow colour, blend and
     * stroke from oldState and return true.
     */
    override fun onBackPressed(): Boolean {
        return if (colorPickerComponent.isPickerVisible) {
            colorPickerComponent.hidePicker()
            fillBottomBarForColor()
            component?.setLayerShadow(newState.glowColor)
            false
        } else if (isColorPickerPreviewVisible) {
            hideColorPickerPreview(false)
            false
        } else if (colorPickerComponent.isPaletteVisible) {
            component?.resetTranslation()
            colorPickerComponent.setPaletteVisibility(false)
            selectSizeMenu()
            false
        } else {
            component?.let {
                it.setLayerShadow(oldState.glowColor)
                it.setLayerBlend(oldState.glowAlpha)
                it.setLayerStroke(oldState.glowSize)
            }
            true
        }
    }

    /**
     * The apply button likewise acts on the innermost layer first. It commits the picker colour,
     * or it applies the preview, or it commits everything and leaves.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_apply_button -> {
                if (colorPickerComponent.isPickerVisible) {
                    colorPickerComponent.updateFromPicker()
                    colorPickerComponent.clearSelection()
                    fillBottomBarForColor()
                } else if (isColorPickerPreviewVisible) {
                    hideColorPickerPreview(true)
                } else {
                    onApplyChanges()
                }
            }

            R.id.addColorButton -> onAddColor()
            R.id.bottom_bar_cross_button -> onCrossButtonClick()
            R.id.bottom_bar_color_picker -> showColorPickerPreview()
        }
    }

    /**
     * Re-syncs both snapshots to the component's current cookies, for example after an undo or
     * redo reported through onStateChanged. This discards any difference between them.
     */
    private fun refreshState() {
        component?.let {
            val cookies = it.copyCookies()
            oldState.copyFrom(cookies)
            newState.copyFrom(cookies)
        }
    }

    /**
     * Fills in unset values before showing the glow. A transparent colour becomes the first main
     * palette colour, and a size or alpha of 0 or less becomes 0.5 or 127. For example, after
     * removeGlow sets size -1, alpha 0 and colour 0, reopening yields 0.5, 127 and the palette's
     * first colour.
     */
    private fun initComponentWithDefaultValues() {
        component?.apply {
            var color = newState.glowColor
            if (color == Color.TRANSPARENT) {
                color = ColorPickerView.MAIN_PALETTE_COLORS[0]
                newState.glowColor = color
            }

            var size = newState.glowSize
            if (size <= 0) {
                size = DEFAULT_GLOW_SIZE
                newState.glowSize = size
            }

            var alpha = newState.glowAlpha
            if (alpha <= 0) {
                alpha = DEFAULT_GLOW_ALPHA
                newState.glowAlpha = alpha
            }

            this.setLayerShadow(color)
            this.setLayerBlend(alpha)
            this.setLayerStroke(size)

            showSizeMenu()
        }
    }

    /**
     * If the view has no finished layout yet, the work waits for the next layout pass, and the
     * listener removes itself so it runs once. While the palette or picker is open the sticker is
     * moved clear of the options. Otherwise its offset is reset on the X axis in landscape and on
     * the Y axis in portrait.
     */
    private fun doOnLayout(view: View?) {
        view?.apply {
            if (!isLaidOut || isLayoutRequested) {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        if (colorPickerComponent.isPaletteVisible || colorPickerComponent.isPickerVisible) {
                            adjustStickerPositionForOptions()
                        } else {
                            if (StudioLib.isLandscape()) {
                                component?.setTranslateX(0)
                            } else {
                                component?.setTranslateY(0)
                            }
                        }
                    }
                })
            } else {
                if (colorPickerComponent.isPaletteVisible || colorPickerComponent.isPickerVisible) {
                    adjustStickerPositionForOptions()
                } else {
                    if (StudioLib.isLandscape()) {
                        component?.setTranslateX(0)
                    } else {
                        component?.setTranslateY(0)
                    }
                }
            }
        }
    }

    /**
     * Only changes the list's selection to the size tool. It does not rebuild the bottom bar
     * itself.
     */
    private fun selectSizeMenu() {
        fastAdapter.getSelectExtension().apply {
            deselectByIdentifier(ColorOptionsViewIds.colorMenuId.toLong())
            selectByIdentifier(ColorOptionsViewIds.sizeMenuId.toLong(), true, false)
        }
    }

    private fun setupRecyclerView() {
        RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.recyclerSpacing))

        recyclerView.adapter = fastAdapter
    }

    /**
     * Deselection is disabled, so one tool always stays highlighted. The back item routes to the
     * activity's back handling, which reaches onBackPressed above. The listener returns false, so
     * the click is not reported as consumed.
     */
    private fun setupRecyclerViewAdapter() {
        itemAdapter.set(createMenuItemList())

        fastAdapter.getSelectExtension().apply {
            isSelectable = true
            allowDeselection = false
        }

        fastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> requireActivity().onBackPressed()
                is ToolItem -> {
                    when (item.identifier.toInt()) {
                        ColorOptionsViewIds.colorMenuId -> showColorMenu()
                        ColorOptionsViewIds.sizeMenuId -> showSizeMenu()
                    }
                }

                else -> {}
            }

            false
        }
    }

    private fun createMenuItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        return listOf(
            TintedIconItem(
                itemId = R.id.backButton,
                imageRes = R.drawable.backIcon,
                width = resources.getDimensionPixelSize(R.dimen.menuItemWidth)
            ),
            ToolItem(ColorOptionsViewIds.colorMenuId, R.string.color, R.drawable.colorIcon),
            ToolItem(ColorOptionsViewIds.sizeMenuId, R.string.size, R.drawable.sizeIcon)
        )
    }

    /**
     * An alpha of 0 or less is raised to the default before the opacity bar is built from it.
     * Otherwise the bar would start from a glow that cannot be seen.
     */
    private fun showColorMenu() {
        recyclerViewContainer.visibility = View.GONE

        if (newState.glowAlpha <= 0) newState.glowAlpha = DEFAULT_GLOW_ALPHA

        showColorPicker(newState.glowColor)
        fillBottomBarForColor()

        doOnLayout(view)
    }

    private fun showSizeMenu() {
        recyclerViewContainer.visibility = View.VISIBLE

        fillBottomBarForSize()
    }

    /**
     * Hides the layer and the tool list while the full-screen preview is up. It opens a change
     * that stays open until the preview or picker flow ends.
     */
    private fun showColorPickerPreview() {
        recyclerViewContainer.visibility = View.GONE
        component?.setHidden(true)
        colorPickerComponent.showPalette()
        colorPickerLayout?.setListener(this)
        colorPickerLayout?.showHint()
        fillBottomBarColorPickerPreview()

        onStartChange()
    }

    /**
     * Cross closes the preview without applying it, or closes the palette. Only when neither is
     * open does it remove the glow entirely and leave the screen.
     */
    private fun onCrossButtonClick() {
        when {
            isColorPickerPreviewVisible -> {
                component?.setHidden(false)
                hideColorPickerPreview(false)
                fillBottomBarForColor()
            }

            colorPickerComponent.isPaletteVisible -> {
                colorPickerComponent.setPaletteVisibility(false)
                selectSizeMenu()
            }

            else -> {
                removeGlow()
                requireActivity().onBackPressed()
            }
        }
    }

    /**
     * Reads false when the activity has no colorPickerLayout.
     */
    private val isColorPickerPreviewVisible: Boolean
        get() = colorPickerLayout?.isPreviewEnabled ?: false

    private fun hideColorPickerPreview(isColorApplied: Boolean) {
        recyclerViewContainer.visibility = View.VISIBLE

        colorPickerComponent.hidePalette()
        colorPickerLayout?.setPreviewEnabled(isColorApplied)
        fillBottomBarForColor()
    }

    private fun fillBottomBarColorPickerPreview() {
        bottomBar.removeAllViews()
        bottomBar.addResetAndCloseButton()
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    private fun fillBottomBarForColor() {
        bottomBar.removeAllViews()
        bottomBar.addResetAndCloseButton()
        bottomBar.addAddButton()
        bottomBar.addColorPickerButton()
        // The opacity bar starts from newState.glowAlpha converted to a percentage by
        // ColorUtils.alphaToPercent.
        val opacity = ColorUtils.alphaToPercent(newState.glowAlpha)
        bottomBar.addScrollBar(
            25, ColorOptionsViewIds.colorMenuId, opacity
        )
        bottomBar.addApplyButton()
    }

    private fun fillBottomBarForSize() {
        bottomBar.removeAllViews()
        bottomBar.addResetAndCloseButton()
        // The size is shown scaled by 100; for example, a glowSize of 0.5 gives a starting
        // progress of 50.
        val progress = (newState.glowSize * 100).toInt()
        bottomBar.addScrollBar(25, ColorOptionsViewIds.sizeMenuId, progress)
        bottomBar.addApplyButton()
    }

    private fun restoreColorFromColorPicker() {
    }

    /**
     * Opens a change that later colour events extend, registers this fragment as the palette's
     * colour listener and preselects rgb. Resetting the scroll shows the palette from its start.
     */
    private fun showColorPicker(rgb: Int) {
        onStartChange()
        colorPickerComponent.colorPalette.apply {
            addColorListener(this@ElementGlowOptionsFragment)
            setSelectedColor(rgb)
        }
        colorPickerComponent.setPaletteVisibility(true)
        colorPickerComponent.resetScroll()
    }

    /**
     * The component's current tint and opacity become the baseline in both snapshots, so a later
     * back press keeps them. If the palette is open, only the palette is closed and the size tool
     * reselected; the change stays open and nothing navigates. Otherwise the size is committed,
     * the change is closed and, by default, the screen is left.
     */
    private fun onApplyChanges(allowOnBackPressed: Boolean = true) {
        component?.let {
            newState.glowColor = it.tint
            newState.glowAlpha = it.opacity
            oldState.glowColor = it.tint
            oldState.glowAlpha = it.opacity
            it.resetTranslation()
        }

        if (colorPickerComponent.isPaletteVisible) {
            colorPickerComponent.setPaletteVisibility(false)
            selectSizeMenu()
        } else {
            oldState.glowSize = newState.glowSize
            onStopChange()
            if (allowOnBackPressed) requireActivity().onBackPressed()
        }
    }

    /**
     * Both snapshots get the same sentinel values, so a later back press cannot bring the old glow
     * back.
     */
    private fun removeGlow() {
        // the removal is only applied if the glow is not already removed
        val applyGlowRemoval = newState.glowSize != -1f || newState.glowAlpha != 0

        newState.glowSize = -1f
        newState.glowAlpha = 0
        newState.glowColor = 0

        oldState.glowSize = -1f
        oldState.glowAlpha = 0
        oldState.glowColor = 0

        // The component is only touched when something actually changes, and then inside a single
        // start/stop pair.
        if (applyGlowRemoval) {
            onStartChange()
            component?.applyCookieValues(newState, true)
            onStopChange()
        }
    }

    /**
     * Outside the picker and preview, each colour tap becomes its own change: any open change is
     * closed, a new one is opened, and it is closed after the colour is set. While the picker or
     * preview is active, the change opened when it was shown stays open across taps.
     */
    private fun changeGlowColor(color: Int) {
        val isPickerVisible = colorPickerComponent.isPickerVisible
        if (!isPickerVisible && !colorPickerLayout?.isPreviewEnabled!!) {
            onStopChange()
            onStartChange()
        }

        component?.setLayerShadow(color)

        if (!colorPickerComponent.isPickerVisible && !colorPickerLayout?.isPreviewEnabled!!) onStopChange()
    }

    /**
     * Both bars add an offset of 50 to the raw value. On the opacity bar, a progressFloat of 10
     * passes 60 to percentFloatToAlpha. On the size bar, a progress of 0 gives (50 + 0) / 100 =
     * 0.5 and a progress of 30 gives 0.8.
     */
    override fun onValueChanged(scrollBar: CustomScrollBar) {
        component?.let {
            when (scrollBar.id) {
                ColorOptionsViewIds.colorMenuId -> {
                    newState.glowAlpha = ColorUtils.percentFloatToAlpha(50 + scrollBar.progressFloat)
                    it.setLayerBlend(newState.glowAlpha)
                }

                ColorOptionsViewIds.sizeMenuId -> {
                    val progress = (50 + scrollBar.progress) / 100f
                    newState.glowSize = progress
                    it.setLayerStroke(progress)
                }
            }
        }
    }

    companion object {
        /**
         * Name under which the fragment can be identified, for example in a fragment transaction.
         */
        const val TAG = "ElementGlowOptionsFragment"

        /**
         * Fallback values used by initComponentWithDefaultValues and showColorMenu whenever the
         * stored value is 0 or less.
         */
        private const val DEFAULT_GLOW_ALPHA = 127
        private const val DEFAULT_GLOW_SIZE = 0.5f
        private const val SCALE_FACTOR = 5

        @JvmStatic
        fun newInstance() = ElementGlowOptionsFragment()
    }
}
