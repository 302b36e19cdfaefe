/*
 * Shows a grid of color swatches in a RecyclerView and tracks the chosen one. setColorList builds
 * one adapter item per color at the same index, so adapter positions match colorList indices, and
 * taps reach paletteListener as positions. The selectedColor setter maps a color to an index,
 * moves the adapter selection there and records it in the index fields, where -1 means none.
 */
package com.ixlevia.photostudio.visual.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.photostudio.visual.adapters.viewholders.ColorItem
import com.ixlevia.photostudio.visual.adapters.viewholders.EditableColorItem
import com.ixlevia.photostudio.visual.adapters.viewholders.TransparentColorItem

@SuppressLint("ViewConstructor")
class ChooseColorView(context: Context, columnCount: Int, isEditableColor: Boolean) : RecyclerView(context) {

    var paletteListener: PaletteListener? = null

    private val colorList = mutableListOf<Int>()
    private val colorItems = nd.a_2<md.k_2<out RecyclerView.ViewHolder>>()
    var lastColor: Int = 0
    // правда если isEditableColor - редактируемый цвет, иначе - дефолтный цвет
    private val editableColor = isEditableColor
    private var colorSelectionEnabled = true

    var selectedElement = -1
    var lastSelectedElement = -1
    var focusedElement = -1
    var lastFocusedElement = -1

    private val adapter = md.b_2.w.i(colorItems)

    init {
        layoutManager = GridLayoutManager(context, columnCount)
        val spacing = resources.getDimensionPixelSize(R.dimen.color_view_spacing)
        addItemDecoration(kc.a_2(spacing))

        val extension = jc.c_2.a(adapter)
        extension.D(true)
        extension.B(false)

        adapter.b1 { _, _, _, position ->
            paletteListener?.onColorSelected(position)
            false
        }

        adapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        itemAnimator = null
        setHasFixedSize(true)
        setAdapter(adapter)
    }

    /**
     * Positions of -1 are skipped here and in selectPosition, so callers can pass a cleared index
     * without checking.
     */
    private fun deselectPosition(position: Int) {
        if (position != -1) {
            sd.c_2.a(adapter).m(position)
        }
    }

    private fun selectPosition(position: Int) {
        if (position != -1) {
            sd.c_2.a(adapter).t(position)
        }
    }

    fun setColorList(list: List<Int>) {
        // Selection is cleared while the old items are still in the adapter, so the deselect acts
        // on the old focused position.
        resetSelection()
        colorList.clear()
        colorList.addAll(list)
        val items = list.map<Int, md.k_2<out RecyclerView.ViewHolder>> {
            // A value of 0 always gets the transparent item, and other colors get the editable or
            // plain swatch chosen at construction. For example, [0, 0xFFFF0000] with
            // isEditableColor false gives a transparent item followed by a ColorItem.
            if (it == 0) TransparentColorItem()
            else if (editableColor) EditableColorItem(ColorDrawable(it))
            else ColorItem(ColorDrawable(it))
        }
        colorItems.a(items)
    }

    fun clearLastFocusedElement() {
        deselectPosition(lastFocusedElement)
        lastFocusedElement = -1
    }

    fun resetSelection() {
        deselectPosition(focusedElement)
        focusedElement = -1
        selectedElement = -1
        lastSelectedElement = -1
        lastFocusedElement = -1
        selectPosition(-1)
    }

    fun refocusElement() {
        y1(focusedElement)
    }

    var selectedColor: Int
        get() {
            // With no focused index or an empty list this returns lastColor, which the setter
            // updates only when it finds the color.
            return if (focusedElement == -1 || colorList.isEmpty())
                lastColor
            else colorList[focusedElement]
        }
        set(color) {
            if (!colorSelectionEnabled) return

            deselectPosition(focusedElement)

            // Transparent always maps to index 0, whatever position the 0 has in colorList.
            if (color == 0) { // проверяем на прозрачность
                selectedElement = 0
                focusedElement = 0
                lastSelectedElement = 0
                lastFocusedElement = 0
            } else {
                // ORing sets the alpha byte to full, e.g. 0x00112233 becomes 0xFF112233. This
                // opaque value is stored in lastColor, but the index lookup uses the color as
                // passed, and an unknown color leaves nothing selected.
                val updatedColor = (color or -0x1000000).toLong().toInt()
                val idx = colorList.indexOf(color)
                if (idx > -1) {
                    lastColor = updatedColor
                    selectedElement = idx
                    focusedElement = idx
                } else {
                    focusedElement = -1
                    selectedElement = -1
                }
                lastFocusedElement = selectedElement
                lastSelectedElement = selectedElement
            }
            selectPosition(focusedElement)
        }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Taps after a later reattachment are not reported until a new listener is set.
        paletteListener = null
    }
}
