/*
 * Shows a horizontal strip holding a back item and tool items from the catalog, and moves the
 * currently selected component while a directional item is held. Touches on the four direction
 * items go to a ShiftTouchProcessor, which gets this fragment as its shift callback. Each shift is
 * passed on to the host's listener and then applied in a way that depends on the component's type.
 * Whether the first step of an edit has happened is kept in the arguments bundle, so onStartChange
 * runs once per edit. Apply commits, calls onStopChange and removes the fragment; back restores
 * the position and clears the shift.
 */
package com.ixlevia.photostudio.visual.fragment.shift_menu

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.FragmentManagerUtils
import com.ixlevia.photostudio.visual.components.TextComponent
import com.ixlevia.photostudio.visual.fragment.BaseOptionsFragmentWithRecyclerView
import com.ixlevia.posters.ui.listener.shift.ShiftTouchProcessor
import com.ixlevia.posters.utils.shift.ShiftDirection

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter

import app.context.StudioLib
import app.edit.shift.Shifter as ShiftListener
import app.edit.shift.clearShift
import app.edit.shift.ScreenScale.sizeFor as createShiftVector
import app.texture.control.LayerTouchController as StickerComponent
import app.miniature.TintedIconItem as BackItem
import app.miniature.ToolItem

import com.ixlevia.posters.R

import kotlinx.coroutines.launch

class ShiftMenuFragment<T> : BaseOptionsFragmentWithRecyclerView<T>(), View.OnClickListener, ShiftListener {

    private var optionsFragmentListener: View.OnClickListener? = null
    private var externalShiftCallback: ShiftListener? = null
    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)
    /**
     * Kept in the arguments bundle rather than a field, so it lasts as long as the fragment's
     * arguments do. A missing key reads as true, so a new fragment starts in the first-event
     * state.
     */
    private var firstTimeEvent: Boolean
        get() = requireArguments().getBoolean(KEY_FIRST_TIME_EVENT, true)
        set(value) {
            requireArguments().putBoolean(KEY_FIRST_TIME_EVENT, value)
        }

    companion object {
        const val TAG = "ShiftMenuFragment"
        private const val KEY_FIRST_TIME_EVENT = "KEY_FIRST_TIME_EVENT"

        @JvmStatic
        fun <T> newInstance() = ShiftMenuFragment<T>().apply {
            // firstTimeEvent reads and writes through requireArguments, which throws when no
            // bundle is set, so a new fragment must be given one here.
            arguments = Bundle()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity receives clicks this fragment does not handle and gets a copy of every
        // shift; either stays null if the context does not implement it.
        optionsFragmentListener = context as? View.OnClickListener
        externalShiftCallback = context as? ShiftListener

        val selectedComponent = selectedComponentProvider?.getSelectedComponent()
        // When nothing is selected, component stays null and shift() returns at once.
        component = selectedComponent as? T
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shift_menu, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        optionsFragmentListener = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        RecyclerLayoutUtils.setupHorizontal(
            recyclerView,
            resources.getDimensionPixelSize(R.dimen.recycler_view_item_spacing)
        )

        setupRecyclerViewAdapter()
        fillBottomBar()
    }

    override fun onBackPressed(): Boolean {
        // Returning true reports the back press as handled.
        discardChanges()
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_apply_button -> applyChanges()
            else -> optionsFragmentListener?.onClick(v)
        }
    }

    override fun shift(direction: ShiftDirection, speed: Float) {
        // Touch-driven calls without an explicit flag use the stored first-event state.
        shift(direction, speed, firstTimeEvent)
    }

    override fun shift(direction: ShiftDirection, speed: Float, firstTimeShift: Boolean) {
        val component = component ?: return
        // The host gets the flag the caller passed, not the stored one.
        externalShiftCallback?.shift(direction, speed, firstTimeShift)
        // A local copy is taken before the stored flag is cleared. On the first step the local
        // value is true, the stored flag becomes false and onStartChange runs, yet the component
        // still sees true. On the second step both are false.
        val firstTimeEventLocal = firstTimeEvent
        if (firstTimeEvent) {
            firstTimeEvent = false
            onStartChange()
        }
        when (component) {
            is ShiftListener -> component.shift(direction, speed, firstTimeEventLocal)
            is TextComponent -> {
                val defaultVector = createShiftVector()
                // The screen-scale vector gives the base step, which direction turns into a signed
                // offset and which is then multiplied by speed. With a speed of 0.5 the move is
                // half the base step.
                val shiftVector = direction.toShiftOffset(defaultVector.offsetX, defaultVector.offsetY) * speed
                // The move runs in the view's lifecycle scope, so it is cancelled when the view is
                // destroyed.
                viewLifecycleOwner.lifecycleScope.launch {
                    component.shiftLeftTop(shiftVector.offsetX, shiftVector.offsetY)
                }
            }
            is StickerComponent -> {
                val defaultVector = createShiftVector()
                val shiftVector = direction.toShiftOffset(defaultVector.offsetX, defaultVector.offsetY) * speed
                viewLifecycleOwner.lifecycleScope.launch {
                    component.applyShift(shiftVector, firstTimeEventLocal)
                }
            }
        }
    }

    fun discardShiftChanges() {
        clearShift()
    }

    private fun applyChanges() {
        // Only sticker components have a pending move to commit. onStopChange then closes the edit
        // that onStartChange opened.
        if (component is StickerComponent) {
            (component as? StickerComponent)?.commit()
        }
        onStopChange()
        FragmentManagerUtils.removeFragment(parentFragmentManager, this)
    }

    private fun discardChanges() {
        // A sticker goes back to its saved position. Any component that is also a ShiftListener
        // has its shift cleared.
        if (component is StickerComponent) {
            (component as? StickerComponent)?.restoreSavedPosition()
        }
        (component as? ShiftListener)?.clearShift()
    }

    private fun fillBottomBar() {
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    private fun setupRecyclerViewAdapter() {
        val processor = ShiftTouchProcessor(
            scope = viewLifecycleOwner.lifecycleScope,
            shiftCallback = this
        )

        itemAdapter.set(createMenuItemList())
        // The listener returns false so the touch is not consumed. Items other than the four
        // directions are ignored here.
        fastAdapter.onTouchListener = { view, motionEvent, _, item, _ ->
            val identifier = item.identifier.toInt()
            when (identifier) {
                R.id.menu_shift_up, R.id.menu_shift_down, R.id.menu_shift_left, R.id.menu_shift_right -> processor.onTouch(
                    view, motionEvent, identifier.mapViewIdToShiftDirection())

                else -> { }
            }
            false
        }
        fastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is BackItem -> {
                    requireActivity().onBackPressed()
                }

                else -> { }
            }

            false
        }
        recyclerView.adapter = fastAdapter
    }

    /**
     * The touch listener calls this only with one of the four direction ids, so NONE is not
     * reached from there.
     */
    private fun Int.mapViewIdToShiftDirection(): ShiftDirection {
        return when (this) {
            R.id.menu_shift_up -> ShiftDirection.UP
            R.id.menu_shift_down -> ShiftDirection.DOWN
            R.id.menu_shift_left -> ShiftDirection.LEFT
            R.id.menu_shift_right -> ShiftDirection.RIGHT
            else -> ShiftDirection.NONE
        }
    }

    private fun createMenuItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        return buildList {
            add(
                BackItem(
                    R.id.back_button,
                    R.drawable.ic_back_button
                )
            )
            // Catalog entries follow the back item. They only act as direction buttons if their
            // item ids are the menu_shift ids that the touch listener checks for.
            addAll(
                StudioLib.getToolCatalog().getMainMenuItems(101).map { item ->
                    ToolItem(item.itemId, item.titleRes, item.iconRes)
                }
            )
        }
    }
}
