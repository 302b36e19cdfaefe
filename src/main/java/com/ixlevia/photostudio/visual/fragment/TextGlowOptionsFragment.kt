/*
 * Edits the glow of the selected text component: its size, plus either its color or, in mask mode,
 * its opacity. Edits are made through a horizontal tool menu, a bottom bar of buttons and a scroll
 * bar, and a palette or color-picker controller. Two TextCookie snapshots are kept: oldState holds
 * values already committed and newState holds live edits, and both survive recreation through the
 * saved-instance bundle. Each edit writes to newState and the component together, wrapped in
 * onStartChange/onStopChange calls. Apply and back peel off one layer at a time: preview mode
 * first, then the picker, then the palette, then the fragment itself.
 */
package com.ixlevia.photostudio.visual.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.PaletteController
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension
import kotlinx.coroutines.launch
import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener
import app.listeners.ScrollBarValueListener
import app.miniature.TintedIconItem
import app.miniature.ToolItem
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem

/**
 * Implements the scroll bar, palette, picker and color-edit listener interfaces so every one of
 * those callbacks lands back in this fragment.
 */
class TextGlowOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextEditorComponent>(), ColorActionHandler, ColorEditListener,
    ColorSelectionListener, ScrollBarValueListener, ColorPicker.ColorPickerListener, PaletteView.Listener {

    /**
     * Read from the activity intent; when true the menu offers an opacity tool in place of the
     * color tool.
     */
    private var isMaskMode = false
    private lateinit var recyclerViewContainer: View

    /**
     * Built on first access and casts the fragment's view to ViewGroup, so it must not be touched
     * before onCreateView has returned a view.
     */
    private val colorPickerComponent by lazy {
        PaletteController(activity, getColorPickerParams(), this, view as ViewGroup, false).apply {
            setPaletteBackground(CommonUtils.getThemeAttributeValue(context, R.attr.colorPickerBackground))
            setColorViewListener(this@TextGlowOptionsFragment)
        }
    }
    /**
     * Committed glow values, updated only when apply is pressed on the palette or the final apply.
     */
    private val oldState = TextCookie()
    /**
     * Live glow values that mirror what has been pushed to the component.
     */
    private val newState = TextCookie()
    /**
     * Looked up in the activity; several paths use it with !!, so those require the activity
     * layout to contain color_picker_layout.
     */
    private var colorPickerLayout: ColorPickerLayout? = null

    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    companion object {
        const val TAG = "TextGlowOptionsFragment"
        // Also used as the scroll-bar offset in onValueChanged and passed as the first argument to
        // every addScrollBar call.
        private const val DEFAULT_GLOW_SIZE = 50
        private const val DEFAULT_GLOW_ALPHA = 85

        @JvmStatic
        fun newInstance() = TextGlowOptionsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_text_glow_options, container, false)
        val layoutParams = v.layoutParams
        // Takes the height of the container's parent, falling back to MATCH_PARENT when the
        // container or its parent is missing or not a ViewGroup.
        layoutParams.height = (container?.parent as? ViewGroup)?.height ?: ViewGroup.LayoutParams.MATCH_PARENT
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isMaskMode = requireActivity().intent.getBooleanExtra("IS_MASK_MODE", false)
        // Setting isStateRestored makes onNewComponentSelected keep these restored snapshots
        // instead of overwriting them from the component's cookie.
        if (savedInstanceState != null) {
            isStateRestored = true
            oldState.copyFrom(savedInstanceState.getParcelable("OLD_STATE_KEY"))
            newState.copyFrom(savedInstanceState.getParcelable("NEW_STATE_KEY"))
        }
        colorPickerLayout = requireActivity().findViewById(R.id.color_picker_layout)
        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)
        // Resolves the component, then fills in missing defaults; onStopChange runs only on a
        // fresh start, not after recreation.
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            initComponentWithDefaultValues()
            if (savedInstanceState == null) {
                onStopChange()
            }
        }

        setupRecyclerView()
        setupRecyclerViewAdapter()
        // The menu starts with the Size tool selected.
        selectSizeMenu()
    }

    /**
     * Both snapshots start as copies of the component's current cookie, unless state was just
     * restored; the flag is cleared afterwards, so only the first selection after restoring skips
     * the copy.
     */
    override fun onNewComponentSelected() {
        val selectedComponent = selectedComponentProvider?.getSelectedComponent() as? TextEditorComponent
        selectedComponent?.takeIf { !isStateRestored }?.let {
            with(it.getCookie()) {
                oldState.copyFrom(this)
                newState.copyFrom(this)
            }
        }
        isStateRestored = false
        component = selectedComponent
    }

    /**
     * Any glow value still unset gets a default in both newState and the component. For example, a
     * cookie with size 0, alpha 0 and color 0 becomes size 50, alpha 85 and black; the color is
     * read back from the component so newState holds whatever value the component stores.
     */
    private fun initComponentWithDefaultValues() {
        val component = component ?: return

        if(newState.glowSize <= 0) {
            newState.glowSize = DEFAULT_GLOW_SIZE.toFloat()
            component.setGlowSize(DEFAULT_GLOW_SIZE)
        }
        if (newState.glowAlpha <= 0) {
            newState.glowAlpha = DEFAULT_GLOW_ALPHA
            component.setGlowAlpha(DEFAULT_GLOW_ALPHA)
        }
        if (newState.glowColor == 0) {
            component.setGlowColor(Color.BLACK)
            newState.glowColor = component.getGlowColor()
        }
    }

    override fun onValueChanged(senderScrollBar: CustomScrollBar) {
        val progress = senderScrollBar.progress
        // scroll bar progress is offset by 50
        val value = DEFAULT_GLOW_SIZE + progress
        when (senderScrollBar.id) {
            MenuIds.opacityId() -> {
                newState.glowAlpha = value
                component?.setGlowAlpha(value)
            }
            // Bars with any other id are ignored.
            MenuIds.sizeId() -> {
                newState.glowSize = value.toFloat()
                component?.setGlowSize(value)
            }
            else -> return
        }
    }

    override fun onStartTrackingTouch(senderScrollBar: CustomScrollBar) {
        // The change is opened before the base handling runs, and closed in onStopTrackingTouch
        // only after it.
        onStartChange()
        super.onStartTrackingTouch(senderScrollBar)
    }

    override fun onStopTrackingTouch(senderScrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(senderScrollBar)
        onStopChange()
    }

    // Runs the layout adjustment now if the view is already laid out, otherwise after the next layout pass
    private fun doOnLayout() {
        view?.run {
            if (!isLaidOut || isLayoutRequested) {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removed on first call so the adjustment runs once per request rather
                        // than on every later layout.
                        v.removeOnLayoutChangeListener(this)
                        this@TextGlowOptionsFragment.adjustTextPositionForOptions()
                    }
                })
            } else {
                this@TextGlowOptionsFragment.adjustTextPositionForOptions()
            }
        }
    }

    /**
     * In preview mode, leaves the preview and restores the color bottom bar. With the picker open,
     * commits the picker color into the palette. Otherwise it finishes editing. If the palette is
     * showing, alpha and color are committed to oldState and the view returns to the menu with
     * Size selected. If not, the size is committed and the parent fragment is notified.
     */
    private fun onApplyChanges() {
        val isPreviewEnabled = colorPickerLayout!!.isPreviewEnabled
        when {
            isPreviewEnabled -> {
                component?.setColorPickerMode(false)
                colorPickerComponent.hidePalette()
                colorPickerLayout?.hidePreview(true)

                fillBottomBarForColor()
            }
            colorPickerComponent.isPickerVisible() -> {
                colorPickerComponent.updateFromPicker()
                colorPickerComponent.clearSelection()

                fillBottomBarForColor()
            }
            else -> {
                component?.finishEditing()

                if (colorPickerComponent.isPaletteVisible()) {
                    oldState.glowAlpha = newState.glowAlpha
                    oldState.glowColor = newState.glowColor
                    recyclerViewContainer.visibility = View.VISIBLE
                    colorPickerComponent.setPaletteVisibility(false)

                    selectSizeMenu()
                } else {
                    oldState.glowSize = newState.glowSize
                    notifyParentFragmentOnApplyPressed()
                }
            }
        }
    }

    /**
     * In preview mode this only cancels the preview (hidePreview(false) versus true on apply).
     * Otherwise it strips the glow and sends a back press to the activity.
     */
    private fun onResetButtonClick() {
        val isPreviewEnabled = colorPickerLayout!!.isPreviewEnabled
        when {
            isPreviewEnabled -> {
                component?.setColorPickerMode(false)
                colorPickerComponent.hidePalette()
                colorPickerLayout?.hidePreview(false)
                fillBottomBarForColor()
            }
            else -> {
                colorPickerComponent.setPaletteVisibility(false)
                removeGlow()
                requireActivity().onBackPressed()
            }
        }
    }

    /**
     * Zeroes size, alpha and color on the component. The start/stop pair is issued only if
     * newState had any non-zero glow value, so a glow that is already all zeros produces no change
     * notification.
     */
    private fun removeGlow() {
        val needNotify = newState.glowSize != 0f || newState.glowAlpha != 0 || newState.glowColor != 0
        if (needNotify) {
            onStartChange()
        }
        component?.setGlowSize(0)
        component?.setGlowAlpha(0)
        component?.setGlowColor(0)

        if (needNotify) {
            onStopChange()
        }
    }

    private fun selectSizeMenu() {
        fastAdapter.getSelectExtension()
            .run {
                // Clears whichever second tool is present (opacity in mask mode, color otherwise)
                // so Size is the only selected item.
                deselectByIdentifier((if (isMaskMode) MenuIds.opacityId() else MenuIds.colorId()).toLong())
                selectByIdentifier(MenuIds.sizeId().toLong(), true, false)
            }
    }

    /**
     * Outside the picker and the preview, each color becomes its own change: the open change is
     * closed, a new one opened, the color applied and closed at once. Inside the picker or preview
     * no start/stop calls happen here; the picker's change is closed in onColorPickerHide when the
     * color is applied.
     */
    override fun colorSelected(color: Int) {
        if (!colorPickerComponent.isPickerVisible() && !colorPickerLayout!!.isPreviewEnabled) {
            onStopChange()
            onStartChange()
        }
        newState.glowColor = color
        component?.setGlowColor(color)

        if (!colorPickerComponent.isPickerVisible() && !colorPickerLayout!!.isPreviewEnabled) {
            onStopChange()
        }
    }

    override fun onTouchApplyColor() {
        onApplyChanges()
    }

    /**
     * Returns false after stepping back one layer (preview, picker or palette). It returns true
     * only when none of them is open, after finishing editing.
     */
    override fun onBackPressed(): Boolean {
        val isPreviewEnabled = colorPickerLayout!!.isPreviewEnabled
        return when {
            isPreviewEnabled -> {
                component?.setColorPickerMode(false)
                colorPickerComponent.hidePalette()
                colorPickerLayout?.hidePreview(false)
                fillBottomBarForColor()
                false
            }
            colorPickerComponent.isPickerVisible() -> {
                colorPickerComponent.hidePicker()
                fillBottomBarForColor()
                false
            }
            else -> {
                component?.finishEditing()
                if (!colorPickerComponent.isPaletteVisible()) {
                    true
                } else {
                    recyclerViewContainer.visibility = View.VISIBLE
                    colorPickerComponent.setPaletteVisibility(false)
                    selectSizeMenu()
                    false
                }
            }
        }
    }

    /**
     * Identifiers come from MenuIds and are matched again in the adapter's click listener; the
     * cancel icon always comes first and Size last.
     */
    private fun createMenuItemList(): List<IItem<out RecyclerView.ViewHolder>> = listOf(
        TintedIconItem(R.id.button_cancel, R.drawable.ic_close, width = resources.getDimensionPixelSize(R.dimen.menu_item_size)),
        if (isMaskMode) ToolItem(MenuIds.opacityId(), R.string.transparency, R.drawable.st_contour)
        else ToolItem(MenuIds.colorId(), R.string.color, R.drawable.st_glowcl),
        ToolItem(MenuIds.sizeId(), R.string.size, R.drawable.st_brsize)
    )

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys match the ones read back in onViewCreated.
        outState.putParcelable("OLD_STATE_KEY", oldState)
        outState.putParcelable("NEW_STATE_KEY", newState)
    }

    /**
     * Dispatches bottom bar buttons by view id; other ids are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.bottom_bar_apply_button -> onApplyChanges()
            R.id.bottom_bar_reset_and_close_button -> onResetButtonClick()
            R.id.bottom_bar_add_button -> onAddColor()
            R.id.bottom_bar_color_picker -> showColorPickerPreview()
        }
    }

    override fun onAddColor() {
        // The listener is attached before showing, so hide and change callbacks reach this
        // fragment; onPaletteViewHide detaches it.
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showDefault()
    }

    override fun onEditColor(color: Int, colorPosition: Int) {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showWithColors(color, colorPosition)
    }

    override fun onPaletteViewHide(isColorApplied: Boolean) {
        colorPickerComponent.setPaletteListener(null)
        // On cancel, the palette's selected color is reapplied, undoing live previews made while
        // the view was open.
        if (!isColorApplied) {
            colorSelected(colorPickerComponent.colorPalette.selectedColor)
        }
    }

    override fun onPaletteViewColorChanged(color: Int) {
        colorSelected(color)
    }

    /**
     * The tool menu and palette come back and the component leaves color-picker mode. An applied
     * color is taken from the layout, stored in the palette, and closes the change. A cancel
     * reverts to the palette's selected color.
     */
    override fun onColorPickerHide(isColorApplied: Boolean) {
        recyclerViewContainer.visibility = View.VISIBLE
        colorPickerComponent.setPaletteVisibility(true)
        component?.setColorPickerMode(false)
        if (isColorApplied) {
            colorPickerComponent.apply {
                applyColor(colorPickerLayout!!.color)
                clearSelection()
            }
            onStopChange()
        } else {
            colorSelected(colorPickerComponent.colorPalette.selectedColor)
        }
    }

    override fun onColorPickerColorChanged(color: Int) {
        // The preview swatch and the component are both updated live while dragging.
        colorPickerComponent.setPreviewColor(color)
        colorSelected(color)
    }

    private fun fillBottomBarForOpacity() {
        bottomBar.run {
            removeAllViews()
            addResetAndCloseButton()
            // The bar starts at the current alpha and reports under the opacity id, so
            // onValueChanged routes it to glowAlpha.
            addScrollBar(DEFAULT_GLOW_SIZE, MenuIds.opacityId(), newState.glowAlpha)
            addApplyButton()
        }
    }

    private fun fillBottomBarForSize() {
        bottomBar.run {
            removeAllViews()
            addResetAndCloseButton()
            // Size is stored as a float in the cookie but shown on the bar as an Int.
            addScrollBar(DEFAULT_GLOW_SIZE, MenuIds.sizeId(), newState.glowSize.toInt())
            addApplyButton()
        }
    }

    /**
     * Also carries an opacity bar in both modes, so alpha stays adjustable while picking colors.
     */
    private fun fillBottomBarForColor() {
        bottomBar.run {
            removeAllViews()
            addResetAndCloseButton()
            addAddButton()
            addColorPickerButton()
            addScrollBar(DEFAULT_GLOW_SIZE, MenuIds.opacityId(), newState.glowAlpha)
            addApplyButton()
        }
    }

    /**
     * Used during preview, where only cancel and apply are offered.
     */
    private fun fillBottomBarWithCrossAndApply() {
        bottomBar.run {
            removeAllViews()
            addResetAndCloseButton()
            addEmptyLayout()
            addApplyButton()
        }
    }

    private fun showColorMenu() {
        // The tool menu is hidden while the palette is open; apply, back and picker hide make it
        // visible again.
        recyclerViewContainer.visibility = View.GONE

        showColorPicker(newState.glowColor)

        fillBottomBarForColor()
    }

    /**
     * Opens a change that the next colorSelected outside the picker closes, registers this
     * fragment for palette color events, and preselects the given color.
     */
    private fun showColorPicker(selectedColor: Int) {
        doOnLayout()

        onStartChange()
        colorPickerComponent.colorPalette.run {
            addColorListener(this@TextGlowOptionsFragment)
            setSelectedColor(selectedColor)
        }
        colorPickerComponent.setPaletteVisibility(true)
        colorPickerComponent.resetScroll()
    }

    /**
     * Puts the component into color-picker mode and lets the layout report back through this
     * fragment, starting with a hint.
     */
    private fun showColorPickerPreview() {
        recyclerViewContainer.visibility = View.GONE

        component?.setColorPickerMode(true)
        colorPickerComponent.showPalette()

        colorPickerLayout?.let {
            it.setListener(this)
            it.showHint()
        }

        fillBottomBarWithCrossAndApply()
    }

    private fun showSizeMenu() {
        fillBottomBarForSize()
    }

    private fun setupRecyclerView() {
        RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.menu_list_spacing))
    }

    /**
     * Selection is on and deselection off, so one tool always stays selected. The cancel icon acts
     * as a back press, and the color, opacity and size tools switch the bottom bar. The listener
     * returns false for every item.
     */
    private fun setupRecyclerViewAdapter() {
        itemAdapter.set(createMenuItemList())
        fastAdapter.getSelectExtension().run {
            isSelectable = true
            allowDeselection = false
        }
        fastAdapter.onClickListener = { _, _,  item, _ ->
            when (item) {
                is TintedIconItem -> requireActivity().onBackPressed()
                is ToolItem -> {
                    val menuId = item.identifier.toInt()
                    when (menuId) {
                        MenuIds.colorId() -> showColorMenu()
                        MenuIds.opacityId() -> fillBottomBarForOpacity()
                        MenuIds.sizeId() -> showSizeMenu()
                        else -> {}
                    }
                }
                else -> {}
            }
            false
        }
        recyclerView.adapter = fastAdapter
    }
}
