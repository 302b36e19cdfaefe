/*
 * Edits the background bubble behind a text component: fill color and alpha, border color and
 * width, glow color, alpha and size, and horizontal and vertical flips. Two TextCookie snapshots
 * drive it: oldState holds the values last applied, or those present when the component was
 * selected, and newState follows each live edit, while every edit is also written straight onto
 * the component. The integer category records which submenu is open and decides what apply, cross
 * and back do. Apply copies the open submenu's fields from newState into oldState; back copies
 * them from oldState into both newState and the component. The item list, the color palette or
 * picker and the bottom bar are swapped as the user moves between the main menu, the glow menu and
 * the color screens.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import com.mikepenz.fastadapter.select.getSelectExtension
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.PaletteController
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.utils.ColorUtils
import com.mikepenz.fastadapter.adapters.ItemAdapter
import kotlinx.coroutines.launch
import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener
import app.listeners.ScrollBarValueListener
import app.miniature.TintedIconItem
import app.miniature.ToolItem
import com.ixlevia.posters.R

/**
 * Implementing every listener here sends palette, picker, scroll bar and color-action callbacks to
 * this one fragment, which routes them by category.
 */
class TextBackgroundBubbleOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextEditorComponent>(),
    ColorActionHandler, ColorEditListener, ColorSelectionListener, ScrollBarValueListener,
    ColorPicker.ColorPickerListener, PaletteView.Listener {
    /**
     * Starts at 6, the value of LEVEL_0_CATEGORY, so the main menu is the open level until a
     * submenu sets the fill, border or glow category.
     */
    private var category = 6
    /**
     * Hidden while a fill, border or glow color screen is open and made visible again by the close
     * methods.
     */
    private lateinit var recyclerViewContainer: View
    /**
     * Back and cross read their restore values from here, and apply copies the committed fields
     * into it.
     */
    private val oldState = TextCookie()
    /**
     * Seeded from the same cookie as oldState; opening a menu reads it back to set the palette
     * selection and scroll bar positions.
     */
    private val newState = TextCookie()
    /**
     * Found through the activity in onViewCreated; back, cross and apply dereference it with !!,
     * so they depend on that lookup succeeding.
     */
    private var colorPickerLayout: ColorPickerLayout? = null

    /**
     * Holds whichever menu list is current; switching between the main and glow menus replaces its
     * contents with set.
     */
    private val itemAdapter: ItemAdapter<com.mikepenz.fastadapter.IItem<out RecyclerView.ViewHolder>> = ItemAdapter()
    private val fastAdapter = com.mikepenz.fastadapter.FastAdapter.with(itemAdapter)

    /**
     * Built on first use because it needs the activity, this fragment's view cast to ViewGroup and
     * a theme attribute, so the first access must come after the view exists.
     */
    private val colorPickerComponent by lazy {
        getColorPickerParams().let {
            val color = CommonUtils.getThemeAttributeValue(context, R.attr.paletteBackgroundColor)
            PaletteController(activity, it, this, view as ViewGroup, false).also { colorPicker ->
                colorPicker.setPaletteBackground(color)
                colorPicker.setColorViewListener(this)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both snapshots are parcelled so a recreated fragment resumes with the same applied and
        // pending values.
        outState.putParcelable(OLD_STATE_KEY, oldState)
        outState.putParcelable(NEW_STATE_KEY, newState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flag stops onNewComponentSelected from overwriting the restored snapshots with the
        // component's current cookie.
        savedInstanceState?.let {
            isStateRestored = true
            oldState.copyFrom(it.getParcelable(OLD_STATE_KEY))
            newState.copyFrom(it.getParcelable(NEW_STATE_KEY))
        }
        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)
        colorPickerLayout = activity?.findViewById(R.id.color_picker_layout)

        // The adapter gets the main menu list before the layout manager is set up, and the bottom
        // bar starts with the main flip controls.
        setupRecyclerViewAdapter()
        setupRecyclerView()
        fillBottomBarMain()

        // Launched in the view lifecycle scope, so the work is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch { onNewComponentSelectedAsync() }
    }

    override fun onTouchApplyColor() {
        onApplyChanges()
    }

    /**
     * Each bar's progress is shifted by 50 before conversion. Example: progress 25 on the glow
     * size bar gives (25 + 50) / 100 = 0.75; progress 0 on the border bar gives 50 / 5 = 10. Every
     * branch mirrors the new value into newState so apply has something to commit.
     */
    override fun onValueChanged(scrollBar: CustomScrollBar) {
        val progress = scrollBar.progress
        getComponent()?.let {
            when (scrollBar.id) {
                R.id.glow_alpha_scroll -> {
                    it.bubbleGlowAlpha = ColorUtils.percentToAlpha(progress + 50)
                    newState.bubbleGlowAlpha = it.bubbleGlowAlpha
                }

                R.id.glow_size_scroll -> {
                    it.bubbleGlowSize = (progress + 50) / 100f
                    newState.bubbleGlowSize = it.bubbleGlowSize
                }

                // The stroke_alpha_scroll id is the bar that fillBottomBarFillColor adds, so it
                // sets the fill alpha.
                R.id.stroke_alpha_scroll -> {
                    it.bubbleColorAlpha = ColorUtils.percentToAlpha(progress + 50)
                    newState.bubbleColorAlpha = it.bubbleColorAlpha
                    it.invalidate()
                }

                R.id.border_scroll -> {
                    it.bubbleBorderSize = (progress + 50) / BORDER_COEF
                    newState.bubbleBorderSize = it.bubbleBorderSize
                }

            }
        }
    }

    /**
     * A color from the palette or picker goes to the field of the open submenu; at the main level
     * it is ignored. The component is updated as well as newState so the change shows at once.
     */
    override fun colorSelected(color: Int) {
        getComponent()?.let {
            when(category) {
                FILL_COLOR_CATEGORY -> {
                    newState.bubbleColor = color
                    it.bubbleColor = color
                }
                BORDER_COLOR_CATEGORY -> {
                    newState.bubbleBorderColor = color
                    it.bubbleBorderColor = color
                }
                GLOW_MENU_CATEGORY -> {
                    newState.bubbleGlowColor = color
                    it.bubbleGlowColor = color
                }
            }
        }
    }

    /**
     * Snapshots the selected component's cookie into both states unless they were just restored.
     * The flag is cleared after that one use, so later selections always take a fresh snapshot. If
     * the selection is not a TextEditorComponent, component becomes null and the states are left
     * alone.
     */
    override fun onNewComponentSelected() {
        component = (selectedComponentProvider?.selectedComponent as? TextEditorComponent)?.apply {
            if (!isStateRestored) {
                val cookie = getCookie()
                oldState.copyFrom(cookie)
                newState.copyFrom(cookie)
            }
            isStateRestored = false
        }
    }

    /**
     * Back is handled in layers: it first leaves color preview, then closes an open full picker,
     * and only then reverts the open submenu. Only the main-level branch returns true; every other
     * path returns false.
     */
    override fun onBackPressed(): Boolean {
        if (colorPickerLayout!!.isPreviewEnabled) {
            getComponent()?.isPreviewMode = false
            colorPickerLayout?.isPreviewEnabled = false
            colorPickerComponent.hidePalette()
            fillBottomBarColor()
        } else if (colorPickerComponent.isPickerVisible()) {
            colorPickerComponent.discardPicker()
            fillBottomBarColor()
        } else {
            when (category) {
                LEVEL_0_CATEGORY -> {
                    getComponent()?.let {
                        // At the main level back reverts the flips only; colors were already
                        // committed or reverted when their submenus closed.
                        it.setBubbleFlipHorizontal(oldState.isBubbleFlipHorizontal)
                        it.setBubbleFlipVertical(oldState.isBubbleFlipVertical)
                        it.invalidate()
                    }
                    return true
                }
                FILL_COLOR_CATEGORY -> {
                    onStopChange()
                    // newState is reverted along with the component so the next time the menu
                    // opens it shows the restored color and alpha.
                    newState.bubbleColor = oldState.bubbleColor
                    newState.bubbleColorAlpha = oldState.bubbleColorAlpha
                    getComponent()?.bubbleColor = oldState.bubbleColor
                    getComponent()?.bubbleColorAlpha = oldState.bubbleColorAlpha
                    closeColorMenu()
                }
                BORDER_COLOR_CATEGORY -> {
                    onStopChange()
                    newState.bubbleBorderColor = oldState.bubbleBorderColor
                    newState.bubbleBorderSize = oldState.bubbleBorderSize
                    getComponent()?.bubbleBorderColor = oldState.bubbleBorderColor
                    getComponent()?.bubbleBorderSize = oldState.bubbleBorderSize
                    closeBorderMenu()
                }
                GLOW_MENU_CATEGORY -> {
                    // The selected glow item decides what back reverts: color and alpha, returning
                    // to the size bar, or size, returning to the main menu.
                    if (isGlowColorSelected()) {
                        onStopChange()
                        newState.bubbleGlowColor = oldState.bubbleGlowColor
                        newState.bubbleGlowAlpha = oldState.bubbleGlowAlpha
                        getComponent()?.bubbleGlowColor = oldState.bubbleGlowColor
                        getComponent()?.bubbleGlowAlpha = oldState.bubbleGlowAlpha
                        closeGlowColor()
                    } else {
                        newState.bubbleGlowSize = oldState.bubbleGlowSize
                        getComponent()?.bubbleGlowSize = oldState.bubbleGlowSize
                        closeGlowMenu()
                    }
                }
            }
        }
        return false
    }

    // True while the glow color item is the selected one in the glow menu
    private fun isGlowColorSelected(): Boolean {
        // FastAdapter identifiers are Long, so the int id is widened before comparing.
        return fastAdapter.getSelectExtension().selectedItems.any { it.identifier == viewIdOne.toLong() }
    }

    private fun setupRecyclerViewAdapter() {
        itemAdapter.set(createMainMenuItemList())
        // Tapped items become selected and cannot be deselected by tapping again; only calls to
        // deselect clear them.
        fastAdapter.getSelectExtension().apply {
            isSelectable = true
            allowDeselection = false
        }
        // The back item goes through the activity's back press instead of closing menus directly.
        // Returning false leaves the click unconsumed, so FastAdapter still applies its selection
        // handling.
        fastAdapter.onClickListener = { _, _, item, _ ->
            if (item is TintedIconItem) {
                requireActivity().onBackPressed()
            } else if (item is ToolItem) {
                // viewIdOne and viewIdTwo appear only in the glow list, and viewIdThree to
                // viewIdFive only in the main list.
                when (item.identifier.toInt()) {
                    viewIdOne -> showGlowColorMenu()
                    viewIdTwo -> showGlowSizeMenu()
                    viewIdThree -> showColorMenu()
                    viewIdFour -> showBorderMenu()
                    viewIdFive -> showGlowMenu()
                }
            }
            false
        }
        recyclerView.adapter = fastAdapter
    }

    private fun setupRecyclerView() {
        RecyclerLayoutUtils.setupHorizontal(
            recyclerView,
            resources.getDimensionPixelSize(R.dimen.filter_preview_size)
        )
        // With no item animator, replacing the list with set redraws without animation.
        recyclerView.itemAnimator = null
        recyclerView.adapter = fastAdapter
    }

    /**
     * Does not change category; it relies on showGlowMenu having set GLOW_MENU_CATEGORY, so
     * colorSelected and the bottom bar both target the glow fields.
     */
    private fun showGlowColorMenu() {
        recyclerViewContainer.visibility = View.GONE
        showColorPicker(newState.bubbleGlowColor)
        fillBottomBarColor()
    }

    private fun showColorMenu() {
        recyclerViewContainer.visibility = View.GONE
        // Must be set before fillBottomBarColor, which picks the bar from category.
        category = FILL_COLOR_CATEGORY
        showColorPicker(newState.bubbleColor)
        fillBottomBarColor()
    }

    private fun fillBottomBarWithCrossAndApply() {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    /**
     * Registers this fragment as the color listener and marks the current color before showing the
     * palette with its scroll reset.
     */
    private fun showColorPicker(selectedColor: Int) {
        doOnLayout()
        colorPickerComponent.colorPalette.apply {
            addColorListener(this@TextBackgroundBubbleOptionsFragment)
            setSelectedColor(selectedColor)
        }
        colorPickerComponent.setPaletteVisibility(true)
        colorPickerComponent.resetScroll()
    }

    /**
     * Runs adjustTextPositionForOptions now if the view is laid out with no layout pending;
     * otherwise it waits for the next layout pass. The listener removes itself so it fires once.
     */
    private fun doOnLayout() {
        view?.let {
            if (it.isLaidOut && !it.isLayoutRequested) {
                adjustTextPositionForOptions()
            } else {
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        this@TextBackgroundBubbleOptionsFragment.adjustTextPositionForOptions()
                    }
                })
            }
        }
    }

    private fun fillBottomBarFillColor() {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addAddButton()
        bottomBar.addColorPickerButton()
        // The alpha is converted to a percent so the bar opens at the current fill alpha.
        val progress = ColorUtils.alphaToPercent(newState.bubbleColorAlpha)
        bottomBar.addScrollBar(50, R.id.stroke_alpha_scroll, progress)
        bottomBar.addApplyButton()
    }

    /**
     * Moves the highlight to the size item and swaps the bottom bar; the item list stays visible
     * and category stays as it was.
     */
    private fun showGlowSizeMenu() {
        val ext = fastAdapter.getSelectExtension()
        ext.deselect()
        ext.selectByIdentifier(viewIdTwo.toLong(), false, false)
        fillBottomBarGlowSize()
    }

    private fun fillBottomBarGlowSize() {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        // Example: a glow size of 0.5 opens the bar at 50.
        val progress = (newState.bubbleGlowSize * 100).toInt()
        bottomBar.addScrollBar(50, R.id.glow_size_scroll, progress)
        bottomBar.addApplyButton()
    }

    /**
     * A border color of 0 means no border, so the first palette color is substituted and applied
     * at once to make the border visible. A width below 0.1 becomes 10, which the bar shows as 10
     * × 5 = 50.
     */
    private fun showBorderMenu() {
        recyclerViewContainer.visibility = View.GONE
        category = BORDER_COLOR_CATEGORY
        var color = newState.bubbleBorderColor
        if (color == 0) {
            color = ColorPickerView.MAIN_PALETTE_COLORS[0]
            newState.bubbleBorderColor = color
            getComponent()?.bubbleBorderColor = color
        }

        showColorPicker(color)

        var size = newState.bubbleBorderSize
        if (size < 0.1f) {
            size = 10f
            newState.bubbleBorderSize = size
        }
        getComponent()?.bubbleBorderSize = size

        fillBottomBarColor()
    }

    private fun fillBottomBarBorderColor() {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addAddButton()
        bottomBar.addColorPickerButton()
        // Width is multiplied by BORDER_COEF, the inverse of onValueChanged; width 10 gives bar
        // value 50.
        bottomBar.addScrollBar(50, R.id.border_scroll, (newState.bubbleBorderSize * BORDER_COEF).toInt())
        bottomBar.addApplyButton()
    }

    /**
     * On a discarded edit, the palette's selected color is selected again and written back to the
     * open category. This overwrites any preview color that colorSelected had pushed.
     */
    private fun onDiscardPaletteOrColorPicker() {
        val color = colorPickerComponent.colorPalette.selectedColor
        colorPickerComponent.colorPalette.setSelectedColor(color)
        colorPickerComponent.clearSelection()

        getComponent()?.let {
            when (category) {
                FILL_COLOR_CATEGORY -> {
                    newState.bubbleColor = color
                    it.bubbleColor = color
                }
                BORDER_COLOR_CATEGORY -> {
                    newState.bubbleBorderColor = color
                    it.bubbleBorderColor = color
                }
                GLOW_MENU_CATEGORY -> {
                    newState.bubbleGlowColor = color
                    it.bubbleGlowColor = color
                }
            }
        }
    }

    /**
     * Fills in defaults when the glow is off: a size of 0 or less, such as the -1 that removeGlow
     * writes, becomes 0.5; an alpha of 0 or less becomes 127; color 0 becomes the first palette
     * color. All three are pushed to the component so the glow shows at once. The list then
     * switches to the glow items with the size item selected, and the bottom bar is left as it
     * was.
     */
    private fun showGlowMenu() {
        category = GLOW_MENU_CATEGORY
        getComponent()?.let {
            var size = newState.bubbleGlowSize
            if (size <= 0) {
                size = DEFAULT_GLOW_SIZE
                newState.bubbleGlowSize = size
            }

            var alpha = newState.bubbleGlowAlpha
            if (alpha <= 0) {
                alpha = DEFAULT_GLOW_ALPHA
                newState.bubbleGlowAlpha = alpha
            }

            var color = newState.bubbleGlowColor
            if (color == 0) {
                color = ColorPickerView.MAIN_PALETTE_COLORS[0]
                newState.bubbleGlowColor = color
            }

            it.bubbleGlowAlpha = alpha
            it.bubbleGlowSize = size
            it.bubbleGlowColor = color
        }

        itemAdapter.set(createGlowMenuItemList())
        fastAdapter.getSelectExtension().apply {
            deselect()
            selectByIdentifier(viewIdTwo.toLong(), true, false)
        }
    }

    private fun fillBottomBarGlowColor() {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addAddButton()
        bottomBar.addColorPickerButton()
        val progress = ColorUtils.alphaToPercent(newState.bubbleGlowAlpha)
        bottomBar.addScrollBar(50, R.id.glow_alpha_scroll, progress)
        bottomBar.addApplyButton()
    }

    /**
     * Both snapshots get size -1 and alpha 0, so back cannot bring the old glow back, and
     * showGlowMenu later treats these values as unset.
     */
    private fun removeGlow() {
        newState.bubbleGlowSize = -1f
        newState.bubbleGlowAlpha = 0
        oldState.bubbleGlowSize = -1f
        oldState.bubbleGlowAlpha = 0
        getComponent()?.bubbleGlowSize = -1f
        getComponent()?.bubbleGlowAlpha = 0
        closeGlowMenu()
    }

    /**
     * The palette listener is set before the picker opens so its hide callback reaches
     * onPaletteViewHide.
     */
    override fun onAddColor() {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showDefault()
    }

    override fun onEditColor(color: Int, colorStrip: Int) {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showWithColors(color, colorStrip)
    }

    /**
     * When the picker closes, the palette is shown again and preview mode ends. An applied color
     * is taken from the picker layout into the palette; otherwise the discard path restores the
     * palette's selected color.
     */
    override fun onColorPickerHide(isColorApplied: Boolean) {
        colorPickerComponent.setPaletteVisibility(true)
        getComponent()?.isPreviewMode = false
        if (isColorApplied) {
            colorPickerComponent.applyColor(colorPickerLayout!!.color)
            colorPickerComponent.clearSelection()
        } else {
            onDiscardPaletteOrColorPicker()
        }
        fillBottomBarColor()
    }

    /**
     * Picker changes are previewed and applied to the component at once through colorSelected.
     */
    override fun onColorPickerColorChanged(color: Int) {
        colorPickerComponent.setPreviewColor(color)
        colorSelected(color)
    }

    override fun onPaletteViewColorChanged(color: Int) {
        colorSelected(color)
    }

    override fun onPaletteViewHide(isColorApplied: Boolean) {
        // The listener is detached whenever the palette view hides, so onAddColor or onEditColor
        // must set it again.
        colorPickerComponent.setPaletteListener(null)
        if (!isColorApplied) {
            onDiscardPaletteOrColorPicker()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.gl_fragment_text_bubble_options, container, false).apply {
            // The height is taken from the container's parent when that parent is a ViewGroup;
            // otherwise it falls back to MATCH_PARENT.
            layoutParams.height = (container?.parent as? ViewGroup)?.height ?: ViewGroup.LayoutParams.MATCH_PARENT
        }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.bottom_bar_apply_button -> onApplyChanges()
            R.id.bottom_bar_cross_button -> onCrossButtonClick()

            R.id.bottom_bar_flip_horizontal -> onFlipHorizontal()
            R.id.bottom_bar_flip_vertical -> onFlipVertical()

            R.id.bottom_bar_color_picker -> showColorPickerPreview()

            R.id.bottom_bar_add_button -> onAddColor()
        }
    }

    /**
     * In preview mode the component's preview flag is on, picker layout events come here, and the
     * bar shrinks to cross and apply.
     */
    private fun showColorPickerPreview() {
        getComponent()?.isPreviewMode = true
        colorPickerComponent.showPalette()
        colorPickerLayout?.setListener(this)
        colorPickerLayout?.showHint()
        fillBottomBarWithCrossAndApply()
    }

    /**
     * In preview mode cross exits preview just as apply does. Otherwise fill closes without
     * touching the states, while border and glow are removed entirely. At the main level it goes
     * through the activity's back press.
     */
    private fun onCrossButtonClick() {
        if (colorPickerLayout!!.isPreviewEnabled) {
            getComponent()?.isPreviewMode = false
            colorPickerComponent.hidePalette()
            colorPickerLayout?.isPreviewEnabled = false
            fillBottomBarColor()
        } else {
            when (category) {
                FILL_COLOR_CATEGORY -> closeColorMenu()
                BORDER_COLOR_CATEGORY -> removeBorder()
                GLOW_MENU_CATEGORY -> removeGlow()
                else -> activity?.onBackPressed()
            }
        }
    }

    /**
     * Apply uses the same layers as back: it leaves preview, then takes the color from an open
     * picker, and only then commits the open submenu's newState fields into oldState.
     */
    private fun onApplyChanges() {
        if (colorPickerLayout!!.isPreviewEnabled) {
            getComponent()?.isPreviewMode = false
            colorPickerComponent.hidePalette()
            colorPickerLayout?.isPreviewEnabled = false
            fillBottomBarColor()
        } else if (colorPickerComponent.isPickerVisible()) {
            colorPickerComponent.updateFromPicker()
            colorPickerComponent.clearSelection()
            fillBottomBarColor()
        } else {
            when(category) {
                LEVEL_0_CATEGORY -> {
                    // Committing the flips into oldState means a later back at the main level
                    // keeps them.
                    oldState.isBubbleFlipHorizontal = newState.isBubbleFlipHorizontal
                    oldState.isBubbleFlipVertical = newState.isBubbleFlipVertical
                    activity?.onBackPressed()
                }
                FILL_COLOR_CATEGORY -> {
                    onStopChange()
                    oldState.bubbleColor = newState.bubbleColor
                    oldState.bubbleColorAlpha = newState.bubbleColorAlpha
                    closeColorMenu()
                }
                BORDER_COLOR_CATEGORY -> {
                    onStopChange()
                    oldState.bubbleBorderColor = newState.bubbleBorderColor
                    oldState.bubbleBorderSize = newState.bubbleBorderSize
                    closeBorderMenu()
                }
                GLOW_MENU_CATEGORY -> {
                    if (isGlowColorSelected()) {
                        onStopChange()
                        oldState.bubbleGlowColor = newState.bubbleGlowColor
                        oldState.bubbleGlowAlpha = newState.bubbleGlowAlpha
                        closeGlowColor()
                    } else {
                        oldState.bubbleGlowSize = newState.bubbleGlowSize
                        closeGlowMenu()
                    }
                }
                else -> activity?.onBackPressed()
            }
        }
    }

    /**
     * The back item's width is set from small_control_icon_size.
     */
    private fun createMainMenuItemList(): List<com.mikepenz.fastadapter.IItem<out RecyclerView.ViewHolder>> {
        return listOf(
            TintedIconItem(
                itemId = R.id.back,
                imageRes = R.drawable.ic_back_btn,
                width = resources.getDimensionPixelSize(R.dimen.small_control_icon_size)
            ),
            ToolItem(
                itemId = viewIdThree,
                textRes = R.string.color,
                drawableRes = R.drawable.ic_extra_fill
            ),
            ToolItem(
                itemId = viewIdFour,
                textRes = R.string.border,
                drawableRes = R.drawable.ic_extra_layer_border
            ),
            ToolItem(
                itemId = viewIdFive,
                textRes = R.string.text_background_glow,
                drawableRes = R.drawable.ic_brush_vert
            )
        )
    }

    private fun createGlowMenuItemList(): List<com.mikepenz.fastadapter.IItem<out RecyclerView.ViewHolder>> {
        return listOf(
            TintedIconItem(
                itemId = R.id.back,
                imageRes = R.drawable.ic_back_btn
            ),
            ToolItem(
                itemId = viewIdOne,
                textRes = R.string.color,
                drawableRes = R.drawable.ic_extra_fill
            ),
            ToolItem(
                itemId = viewIdTwo,
                textRes = R.string.flatten_size,
                drawableRes = R.drawable.ic_extra_mask
            )
        )
    }

    /**
     * A border closes exactly like the fill color menu.
     */
    private fun closeBorderMenu() {
        closeColorMenu()
    }

    /**
     * Returns to the main level by clearing the selection, showing the list, hiding the palette
     * and restoring the main bar.
     */
    private fun closeColorMenu() {
        fastAdapter.getSelectExtension().deselect()
        category = LEVEL_0_CATEGORY
        recyclerViewContainer.visibility = View.VISIBLE
        colorPickerComponent.setPaletteVisibility(false)
        fillBottomBarMain()
    }

    private fun closeGlowMenu() {
        // The list is reset to the main items because showGlowMenu had replaced it with the glow
        // items.
        itemAdapter.set(createMainMenuItemList())
        recyclerViewContainer.visibility = View.VISIBLE
        category = LEVEL_0_CATEGORY
        colorPickerComponent.setPaletteVisibility(false)
        fillBottomBarMain()
    }

    /**
     * Goes back from glow color to the glow menu with the size item selected and the size bar
     * shown; category stays GLOW_MENU_CATEGORY.
     */
    private fun closeGlowColor() {
        fastAdapter.getSelectExtension().apply {
            deselect()
            selectByIdentifier(viewIdTwo.toLong(), false, false)
        }
        recyclerViewContainer.visibility = View.VISIBLE
        colorPickerComponent.setPaletteVisibility(false)
        fillBottomBarGlowSize()
    }

    /**
     * Both snapshots get color 0 and width 0; showBorderMenu treats these values as unset and
     * fills in its defaults.
     */
    private fun removeBorder() {
        newState.bubbleBorderColor = 0
        newState.bubbleBorderSize = 0f
        oldState.bubbleBorderColor = 0
        oldState.bubbleBorderSize = 0f
        getComponent()?.bubbleBorderSize = 0f
        getComponent()?.bubbleBorderColor = 0
        closeBorderMenu()
    }

    private fun fillBottomBarMain() {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addFlipButtons()
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    /**
     * Picks the bar for the open color category; at the main level the bar is left unchanged.
     */
    private fun fillBottomBarColor() {
        when(category) {
            FILL_COLOR_CATEGORY -> fillBottomBarFillColor()
            BORDER_COLOR_CATEGORY -> fillBottomBarBorderColor()
            GLOW_MENU_CATEGORY -> fillBottomBarGlowColor()
        }
    }

    /**
     * Toggles the component and mirrors the result into newState; apply at the main level commits
     * it and back reverts it from oldState.
     */
    private fun onFlipVertical() {
        getComponent()?.let {
            it.setBubbleFlipVertical(!it.isBubbleFlipVertical)
            newState.isBubbleFlipVertical = it.isBubbleFlipVertical
        }
    }

    private fun onFlipHorizontal() {
        getComponent()?.let {
            it.setBubbleFlipHorizontal(!it.isBubbleFlipHorizontal)
            newState.isBubbleFlipHorizontal = it.isBubbleFlipHorizontal
        }
    }

    companion object {
        const val TAG = "TextBackgroundBubbleOptionsFragment"

        /**
         * Values for category; 6 is also the initial value of the field.
         */
        private const val LEVEL_0_CATEGORY = 6
        private const val FILL_COLOR_CATEGORY = 7
        private const val BORDER_COLOR_CATEGORY = 8
        private const val GLOW_MENU_CATEGORY = 9

        /**
         * Used by showGlowMenu when the glow is unset.
         */
        private const val DEFAULT_GLOW_SIZE = 0.5f
        private const val DEFAULT_GLOW_ALPHA = 127

        private const val OLD_STATE_KEY = "OLD_STATE_KEY"
        private const val NEW_STATE_KEY = "NEW_STATE_KEY"

        /**
         * Converts in both directions: width = (progress + 50) / 5, and bar value = width × 5.
         */
        private const val BORDER_COEF = 5f

        @JvmStatic
        fun newInstance() = TextBackgroundBubbleOptionsFragment()
    }
}
