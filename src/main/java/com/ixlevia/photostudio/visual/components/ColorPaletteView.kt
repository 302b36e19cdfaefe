/*
 * Shows a grid of color swatches and keeps a single selected item in step with a current color.
 * setColorList stores the raw colors and turns each one into a list item, drawing 0 as a
 * checkerboard. setSelectedColor finds the color's position, records it in the focused and
 * selected indices and selects it through FastAdapter's select extension. Taps are not handled
 * here; their positions are passed on to paletteListener. The index fields use -1 for "none", and
 * selectedColor reads the focused entry back or falls back to lastColor.
 */
package com.ixlevia.photostudio.visual.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.miniature.CheckerboardItem
import app.miniature.DrawableItem
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.GridSpacingDecoration
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension

@SuppressLint("ViewConstructor")
class ColorPaletteView(
    context: Context,
    columnCount: Int,
    private val isEditableColor: Boolean,
) : RecyclerView(context) {

    private val colorList = mutableListOf<Int>()
    /**
     * This is the ItemAdapter that owns the items. The FastAdapter below wraps it and is the one
     * attached to the RecyclerView.
     */
    private val fastAdapter: ItemAdapter<IItem<out ViewHolder>> = ItemAdapter()
    private val itemAdapter: FastAdapter<IItem<out ViewHolder>> = FastAdapter.with(fastAdapter)

    var lastSelectedElement = -1
    var selectedElement = -1
    var lastFocusedElement = -1
    var focusedElement = -1
    var lastColor = 0
    private var selectionEnabled = true

    /**
     * Reads colorList at focusedElement. The index stays in range because setColorList drops any
     * focus that lies past the end of the new list.
     */
    val selectedColor: Int
        get() = if (focusedElement != -1 && colorList.isNotEmpty()) colorList[focusedElement] else lastColor

    init {
        val layoutManager = GridLayoutManager(context, columnCount)
        setLayoutManager(layoutManager)
        val decoration = GridSpacingDecoration(columnCount, resources.getDimensionPixelSize(R.dimen.paletteSpacing), false)
        addItemDecoration(decoration)

        val selectExtension = itemAdapter.getSelectExtension()
        selectExtension.isSelectable = true
        selectExtension.multiSelect = false

        itemAdapter.onClickListener = ::onPaletteItemClick
        // Scroll state saved before the view is recreated is restored only after setColorList has
        // put items into the adapter.
        itemAdapter.stateRestorationPolicy = Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        // Selection changes rebind items, and with no animator they switch without a change
        // animation.
        setItemAnimator(null)
        setHasFixedSize(true)
        adapter = itemAdapter
    }

    private fun onPaletteItemClick(
        v: View?,
        adapter: IAdapter<IItem<out ViewHolder>>,
        item: IItem<out ViewHolder>,
        position: Int,
    ): Boolean {
        val listener = this.paletteListener
        listener?.onElementClicked(position)
        // Returning false leaves the click unconsumed, so FastAdapter's own handling, such as the
        // select extension, still runs.
        return false
    }

    private fun deselectPosition(position: Int) {
        // -1 means no position, so calls made with an unset index do nothing.
        if (position != -1) {
            itemAdapter.getSelectExtension().deselect(position)
        }
    }

    private fun selectPosition(position: Int) {
        if (position != -1) {
            itemAdapter.getSelectExtension().select(position)
        }
    }

    fun clearLastFocused() {
        deselectPosition(lastFocusedElement)
        lastFocusedElement = -1
    }

    var paletteListener: PaletteListener? = null

    fun resetSelection() {
        deselectPosition(focusedElement)
        focusedElement = -1
        selectedElement = -1
        lastSelectedElement = -1
        lastFocusedElement = -1
        selectPosition(-1)
    }

    fun refocusElement() {
        scrollToPosition(focusedElement)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The listener is dropped on detach, so a view that is attached again needs
        // paletteListener set again.
        paletteListener = null
    }

    fun setColorList(list: List<Int>) {
        // Checked against the new list before it replaces colorList. For example, focus 7 with a
        // 5-color list becomes -1.
        if (focusedElement >= list.size) focusedElement = -1
        colorList.clear()
        colorList.addAll(list)
        val items = list.map { color ->
            when (color) {
                // 0 is fully transparent and is shown as a checkerboard instead of a color fill.
                0 -> CheckerboardItem()
                else -> if (isEditableColor) DrawableItem(ColorDrawable(color)) else DrawableItem(ColorDrawable(color))
            }
        }
        fastAdapter.setNewList(items, false)
    }

    fun setSelectedColor(selectedColor: Int) {
        if (!selectionEnabled) return
        deselectPosition(focusedElement)

        // Transparent always maps to position 0 without a lookup in colorList.
        if (selectedColor == Color.TRANSPARENT) {
            focusedElement = 0
            selectedElement = focusedElement
            lastSelectedElement = focusedElement
            lastFocusedElement = lastSelectedElement
        } else {
            // Forces full alpha, so 0x00336699 becomes 0xFF336699. The lookup below uses the
            // unmodified value, and lastColor keeps this opaque copy only when the color is found.
            val color = 255 shl 24 or selectedColor
            val position = colorList.indexOf(selectedColor)
            if (position > -1) {
                lastColor = color
                focusedElement = position
                selectedElement = focusedElement
            } else {
                // The color is not in the palette, so nothing is selected and lastColor keeps its
                // previous value for selectedColor.
                selectedElement = -1
                focusedElement = selectedElement
            }
            lastSelectedElement = focusedElement
            lastFocusedElement = lastSelectedElement
        }
        selectPosition(focusedElement)
    }
}
