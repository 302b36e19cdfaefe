/*
 * Edits the shadow of the selected text component. A horizontal menu switches between a radius
 * ("blur") scroll bar and a color palette or picker, and each choice rebuilds the shared bottom
 * bar. Edits go at once into newState and onto the component, while oldState only takes values
 * when apply is pressed, and both survive recreation through the saved bundle. Back and apply
 * handle the open layers in the same order: the color preview first, then the picker, then the
 * palette, and only then the fragment itself.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.lifecycleScope
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.PaletteController
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.utils.ColorUtils
import com.mikepenz.fastadapter.adapters.ItemAdapter
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.select.getSelectExtension
import kotlinx.coroutines.launch
import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener
import app.listeners.ScrollBarValueListener
import app.miniature.TintedIconItem
import app.miniature.ToolItem

class TextShadowOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextEditorComponent>(),
    ColorActionHandler, ColorEditListener, ColorSelectionListener, ScrollBarValueListener,
    ColorPicker.ColorPickerListener, PaletteView.Listener {

    private lateinit var recyclerViewContainer: View
    private var colorPickerLayout: ColorPickerLayout? = null
    private var landScapeGuideLine: Guideline? = null

    /**
     * Copied from the component's cookie on selection. It changes only when apply commits the
     * color and alpha, or the radius.
     */
    private val oldState: TextCookie = TextCookie()
    /**
     * Tracks the values being edited and mirrors what onValueChanged and colorSelected push onto
     * the component. It also seeds the palette and scroll bars.
     */
    private val newState: TextCookie = TextCookie()

    /**
     * Built on first use and casts the fragment's view, so it must not be touched before
     * onCreateView or after the view is gone.
     */
    private val colorPickerComponent: PaletteController by lazy {
        val container = view as ViewGroup
        PaletteController(activity, getColorPickerParams(), this@TextShadowOptionsFragment, container, false).apply {
            setPaletteBackground(CommonUtils.getThemeAttributeValue(context, R.attr.paletteBackground))
            setColorViewListener(this@TextShadowOptionsFragment)
        }
    }

    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    companion object {
        private const val DEFAULT_RADIUS = 50
        private const val DEFAULT_ALPHA = 255

        const val TAG = "TextShadowOptionsFragment"

        @JvmStatic
        fun newInstance(): TextShadowOptionsFragment {
            return TextShadowOptionsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_text_shadow_options, container, false).apply {
        // Sizes the fragment to the container's parent, falling back to MATCH_PARENT when there is
        // no container or its parent is not a ViewGroup.
        layoutParams.height = (container?.parent as? ViewGroup)?.height ?: ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun onNewComponentSelected() {
        component = (selectedComponentProvider?.selectedComponent as? TextEditorComponent)?.also {
            // After a restore, the states from the bundle win over the component's cookie for this
            // one selection. The flag is then cleared so later selections copy the cookie again,
            // though only when a text component is selected.
            if (!isStateRestored) {
                with(it.cookie) {
                    oldState.copyFrom(this)
                    newState.copyFrom(this)
                }
            }
            isStateRestored = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // restore the old & new state
        savedInstanceState?.let {
            isStateRestored = true
            oldState.copyFrom(savedInstanceState.getParcelable<TextCookie>("OLD_STATE_KEY"))
            newState.copyFrom(savedInstanceState.getParcelable<TextCookie>("NEW_STATE_KEY"))
        }

        colorPickerLayout = requireActivity().findViewById(R.id.color_picker_layout)
        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)
        landScapeGuideLine = view.findViewById(R.id.vertical_guideline)

        // Runs after the component is resolved. Only on a fresh start does it force the shadow on
        // and replace zero values, so a cookie with radius 0 and alpha 0 becomes radius 50 and
        // alpha 255 on both newState and the component.
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()

            // init shadow properties
            if (savedInstanceState == null) {
                component?.let {
                    it.isShadowEnabled = true
                    it.isShadowActive = true
                    if (newState.shadowRadius == 0) {
                        newState.shadowRadius = DEFAULT_RADIUS
                        it.shadowRadius = DEFAULT_RADIUS
                    }
                    if (newState.shadowAlpha == 0) {
                        newState.shadowAlpha = DEFAULT_ALPHA
                        it.shadowAlpha = DEFAULT_ALPHA
                    }
                    it.applyShadowChanges()
                }
                // Called even when no text component is selected.
                onStopChange()
            }
        }

        RecyclerLayoutUtils.setupHorizontal(
            recyclerView, resources.getDimensionPixelSize(R.dimen.tools_icon_size_recycler)
        )
        setupRecyclerViewAdapter()
        selectBlurMenu()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("OLD_STATE_KEY", oldState)
        outState.putParcelable("NEW_STATE_KEY", newState)
    }

    override fun onValueChanged(scrollBar: CustomScrollBar) {
        // Scroll progress is offset by 50. For example, progress 0 gives value 50, which sets
        // radius 51 or alpha percentToAlpha(50), depending on which bar moved.
        val value = scrollBar.progress + 50
        val scalableComponent = component
        if (scrollBar.id == PaintOptionsViewIds.firstId) {
            newState.shadowRadius = value + 1
            scalableComponent?.shadowRadius = value + 1
        } else if (scrollBar.id == PaintOptionsViewIds.secondId) {
            newState.shadowAlpha = ColorUtils.percentToAlpha(value)
            scalableComponent?.shadowAlpha = newState.shadowAlpha
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_apply_button -> onApplyChanges()
            R.id.bottom_bar_reset_and_close_button -> onResetButtonClick()
            R.id.bottom_bar_add_button -> onAddColor()
            R.id.bottom_bar_color_picker -> showColorPickerPreview()
        }
    }

    override fun onBackPressed(): Boolean {
        // Each branch closes only the topmost open layer and returns false, so the fragment stays.
        // True is returned only when nothing is open, after the shadow has been made inactive.
        if (colorPickerLayout!!.isPreviewEnabled) {
            component?.isColorPreviewMode = false
            colorPickerComponent.hidePalette()
            colorPickerLayout?.isPreviewEnabled = false
            fillBottomBarForColor()
        } else if (colorPickerComponent.isPickerVisible) {
            colorPickerComponent.hidePicker()
            fillBottomBarForColor()
        } else {
            component?.applyPendingChanges()
            if (colorPickerComponent.isPaletteVisible) {
                recyclerViewContainer.visibility = View.VISIBLE
                colorPickerComponent.setPaletteVisibility(false)
                selectBlurMenu()
            } else {
                component?.isShadowActive = false
                return true
            }
        }

        return false
    }

    /**
     * Opens the palette at the given color and strip, with this fragment listening for palette
     * changes.
     */
    override fun onEditColor(color: Int, colorStrip: Int) {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showWithColors(color, colorStrip)
    }

    /**
     * Every color change ends here, so newState and the component's live shadow color always move
     * together.
     */
    override fun colorSelected(color: Int) {
        newState.shadowColor = color
        component?.shadowColor = color
    }

    override fun onAddColor() {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showDefault()
    }

    override fun onPaletteViewColorChanged(color: Int) {
        colorSelected(color)
    }

    /**
     * The picker also updates its preview swatch before the color is applied.
     */
    override fun onColorPickerColorChanged(color: Int) {
        colorPickerComponent.setPreviewColor(color)
        colorSelected(color)
    }

    override fun onTouchApplyColor() {
        onApplyChanges()
    }

    /**
     * Returns from the picker to the palette. An applied color is written into the palette from
     * the layout and the selection cleared; otherwise the shadow reverts to the palette's selected
     * color.
     */
    override fun onColorPickerHide(isColorApplied: Boolean) {
        recyclerViewContainer.visibility = View.VISIBLE
        colorPickerComponent.setPaletteVisibility(true)
        component?.isColorPreviewMode = false
        component?.isShadowActive = true

        if (isColorApplied) {
            colorPickerComponent.applyColor(colorPickerLayout!!.color)
            colorPickerComponent.clearSelection()
        } else {
            colorSelected(colorPickerComponent.colorPalette.selectedColor)
        }
    }

    override fun onPaletteViewHide(isColorApplied: Boolean) {
        // Detaches the listener before a cancelled palette restores its selected color.
        colorPickerComponent.setPaletteListener(null)

        if (!isColorApplied) {
            colorSelected(colorPickerComponent.colorPalette.selectedColor)
        }
    }

    private fun showRadiusMenu() {
        fillBottomBarForBlur()
    }

    private fun showColorMenu() {
        recyclerViewContainer.visibility = View.GONE
        // The palette opens at the color currently being edited.
        showColorPicker(newState.shadowColor)
        fillBottomBarForColor()
    }

    private fun showColorPicker(selectedColor: Int) {
        onStartChange()
        doOnLayout()
        colorPickerComponent.colorPalette.run {
            addColorListener(this@TextShadowOptionsFragment)
            this.selectedColor = selectedColor
        }
        colorPickerComponent.setPaletteVisibility(true)
        colorPickerComponent.resetScroll()
    }

    private fun showColorPickerPreview() {
        // Preview mode hides the menu and suspends the active shadow, then hands color events from
        // the picker layout to this fragment. The bottom bar shrinks to reset and apply.
        component?.isShadowActive = false
        recyclerViewContainer.visibility = View.GONE
        component?.isColorPreviewMode = true
        colorPickerComponent.showPalette()
        colorPickerLayout?.setListener(this)
        colorPickerLayout?.showHint()
        fillBottomBarWithResetAndApply()
    }

    private fun onApplyChanges() {
        // The branches mirror onBackPressed but commit instead of discarding.
        when {
            colorPickerLayout!!.isPreviewEnabled -> {
                component?.isColorPreviewMode = false
                colorPickerComponent.hidePalette()
                colorPickerLayout?.isPreviewEnabled = false
                fillBottomBarForColor()
            }

            colorPickerComponent.isPickerVisible -> {
                colorPickerComponent.updateFromPicker()
                colorPickerComponent.clearSelection()
                fillBottomBarForColor()
            }

            else -> {
                component?.applyPendingChanges()

                if (colorPickerComponent.isPaletteVisible) {
                    // Leaving the palette commits color and alpha to oldState and returns to the
                    // blur menu.
                    oldState.shadowColor = newState.shadowColor
                    oldState.shadowAlpha = newState.shadowAlpha
                    recyclerViewContainer.visibility = View.VISIBLE
                    colorPickerComponent.setPaletteVisibility(false)
                    selectBlurMenu()
                } else {
                    oldState.shadowRadius = newState.shadowRadius
                    // The shadow stays enabled only for a positive committed radius; the slider's
                    // minimum of 51 keeps this true after any slider edit.
                    component?.isShadowEnabled = oldState.shadowRadius > 0
                    component?.isShadowActive = false

                    onStopChange()
                    // Only this final apply notifies the parent fragment; inner applies just close
                    // a layer.
                    notifyParentFragmentOnApplyPressed()
                }
            }
        }
    }

    /**
     * Outside preview, reset hides the palette, strips the shadow from the component, then
     * triggers the activity's back navigation.
     */
    private fun onResetButtonClick() {
        if (colorPickerLayout!!.isPreviewEnabled) {
            component?.isColorPreviewMode = false
            colorPickerComponent.hidePalette()
            colorPickerLayout?.isPreviewEnabled = false
            fillBottomBarForColor()
        } else {
            colorPickerComponent.setPaletteVisibility(false)
            removeShadow()
            requireActivity().onBackPressed()
        }
    }

    /**
     * Does nothing without a component; otherwise it deactivates the shadow, resets it and
     * invalidates the component so it redraws.
     */
    private fun removeShadow() {
        component?.let { component ->
            onStartChange()
            component.run {
                isShadowActive = false
                resetShadow()
                onStopChange()
                invalidate()
            }
        }
    }

    private fun fillBottomBarWithResetAndApply() {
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
        // The alpha bar uses secondId, so its changes reach the alpha branch of onValueChanged. It
        // starts at the alpha converted to a percent.
        bottomBar.addScrollBar(
            50,
            PaintOptionsViewIds.secondId,
            ColorUtils.alphaToPercent(newState.shadowAlpha)
        )
        bottomBar.addApplyButton()
    }

    private fun fillBottomBarForBlur() {
        bottomBar.removeAllViews()
        bottomBar.addResetAndCloseButton()
        // The radius bar uses firstId and starts at one less than the stored radius.
        bottomBar.addScrollBar(
            50,
            PaintOptionsViewIds.firstId,
            newState.shadowRadius - 1
        )
        bottomBar.addApplyButton()
    }

    private fun setupRecyclerViewAdapter() {
        itemAdapter.set(createMenuItemList())
        // The back item triggers activity back navigation, and tool items dispatch on their
        // identifier. Returning false leaves the click unconsumed so the select extension can
        // still mark the tapped item.
        fastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> {
                    requireActivity().onBackPressed()
                }

                is ToolItem -> {
                    when (item.identifier.toInt()) {
                        PaintOptionsViewIds.firstId -> showRadiusMenu()
                        PaintOptionsViewIds.secondId -> showColorMenu()
                    }
                }

                else -> {}
            }

            false
        }
        // Single selection keeps exactly one of blur or color highlighted.
        fastAdapter.getSelectExtension().run {
            isSelectable = true
            multiSelect = false
        }
        recyclerView.adapter = fastAdapter
    }

    private fun createMenuItemList() = listOf(
        TintedIconItem(
            R.id.back_button,
            R.drawable.ic_back,
            width = resources.getDimensionPixelSize(R.dimen.back_button_size)
        ),
        ToolItem(
            PaintOptionsViewIds.firstId,
            R.string.blur,
            R.drawable.ic_blur
        ),
        ToolItem(
            PaintOptionsViewIds.secondId,
            R.string.color,
            R.drawable.ic_color
        )
    )

    /**
     * Highlights blur whenever the palette closes, so the menu matches the radius bar that is
     * usually shown next.
     */
    private fun selectBlurMenu() {
        fastAdapter.getSelectExtension().run {
            deselectByIdentifier(PaintOptionsViewIds.secondId.toLong())
            selectByIdentifier(PaintOptionsViewIds.firstId.toLong(), true, false)
        }
    }

    /**
     * Adjusts the text position right away if the view is laid out with no pending layout.
     * Otherwise a one-shot listener waits for the next layout and removes itself before adjusting.
     */
    private fun doOnLayout() {
        view?.let { view ->
            if (view.isLaidOut && !view.isLayoutRequested) {
                adjustTextPositionForOptions()
            } else {
                view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        this@TextShadowOptionsFragment.adjustTextPositionForOptions()
                    }
                })
            }
        }
    }

}
