package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.RecyclerViewUtils
import com.ixlevia.photostudio.visual.components.TextComponent
import com.ixlevia.posters.ui.listener.shift.ShiftTouchProcessor
import com.ixlevia.posters.utils.shift.ShiftDirection
import items.BackItem
import items.OptionMenuItem
import kotlinx.coroutines.launch
import menu.MainMenuRepository
import com.ixlevia.posters.R.dimen as Dimens
import com.ixlevia.posters.R.drawable as Drawables
import com.ixlevia.posters.R.id as Ids
import com.ixlevia.posters.R.layout as Layouts
import shift.ShiftListener
import shift.createShiftOffset

/**
 * Options fragment with the transform actions and shift buttons for the selected text component.
 */
class TextTransformOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextComponent>(), ShiftListener {

    // recycler view related fields
    private val itemAdapter = og.a_2<ng.k_2<out RecyclerView.ViewHolder>>()
    private val fastAdapter = ng.b_2.w.i(itemAdapter)

    /**
     * Kept in the arguments Bundle so the value survives fragment recreation. It defaults to true
     * when the key is absent.
     */
    private var firstTimeEvent: Boolean
        get() = requireArguments().getBoolean(KEY_FIRST_TIME_EVENT, true)
        set(firstTimeEvent) {
            requireArguments().putBoolean(KEY_FIRST_TIME_EVENT, firstTimeEvent)
        }

    private fun createMenuItemList(): MutableList<ng.k_2<out RecyclerView.ViewHolder>> {
        // Vector text that is not engine text gets menu 9. All other text gets menu 8.
        val operationId = if (component!!.isVectorText()) {
            if (!component!!.isEngineText()) 9
            else 8
        } else {
            8
        }

        return mutableListOf<ng.k_2<out RecyclerView.ViewHolder>>().apply {
            add(BackItem(Ids.back_button, Drawables.ic_back, size = resources.getDimensionPixelSize(Dimens.menu_item_size)))
            addAll(MainMenuRepository.getInstance().create(operationId).map {
                OptionMenuItem(it.operationId, it.titleId, it.iconId)
            })
        }
    }

    private fun fillBottomBar() {
        bottomBar.addFlexibleSpace()
        bottomBar.addApplyButton()
    }

    private fun setupRecyclerViewAdapter() {
        val shiftTouchProcessor = ShiftTouchProcessor(viewLifecycleOwner.lifecycleScope, this)
        itemAdapter.y(createMenuItemList())

        fastAdapter.e1 { v: View, motionEvent: MotionEvent, _, item: ng.k_2<out RecyclerView.ViewHolder>, _ ->
            val itemId = item.c().toInt()
            // Only the four shift buttons feed the touch processor, so NONE is never passed from
            // here.
            if (itemId == Ids.shift_up || itemId == Ids.shift_down || itemId == Ids.shift_left || itemId == Ids.shift_right) {
                shiftTouchProcessor.process(v, motionEvent, mapViewIdToShiftDirection(itemId))
            }
            // Returning false leaves the touch unconsumed, so the click listener still runs for
            // the same item.
            false
        }
        fastAdapter.b1 { _: View?, _: ng.c_2<ng.k_2<out RecyclerView.ViewHolder>>, item: ng.k_2<out RecyclerView.ViewHolder>, _: Int ->
            if (item is BackItem)
                requireActivity().onBackPressed()
            else if (item is OptionMenuItem)
                onMenuItemClick(item.operationId)

            false
        }
        recyclerView.adapter = fastAdapter
    }

    private fun mapViewIdToShiftDirection(viewId: Int): ShiftDirection =
        when (viewId) {
            Ids.shift_up -> ShiftDirection.UP
            Ids.shift_right -> ShiftDirection.RIGHT
            Ids.shift_down -> ShiftDirection.DOWN
            Ids.shift_left -> ShiftDirection.LEFT
            else -> ShiftDirection.NONE
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // init component and recycler view
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()

            // The change is closed only on a fresh start. After recreation the saved state already
            // covers it.
            if (savedInstanceState == null) {
                onStopChange()
            }
            setupRecyclerViewAdapter()
        }

        RecyclerViewUtils.setup(recyclerView, resources.getDimensionPixelSize(Dimens.list_spacing))
        fillBottomBar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(Layouts.fragment_text_transform_options, container, false)
    }

    override fun onClick(v: View) {
        if (v.id == Ids.bottom_bar_apply_button) {
            onApplyChanges()
        }
    }

    override fun onBackPressed(): Boolean {
        component?.applyChanges()
        // The back press always counts as handled after pending changes are applied.
        return true
    }

    override fun onNewComponentSelected() {
        component = selectedComponentProvider?.getSelectedComponent() as? TextComponent
    }

    private fun onApplyChanges() {
        super.notifyParentFragmentOnApplyPressed()
    }

    private fun onMenuItemClick(itemId: Int) {
        when (itemId) {
            // Each edit is wrapped in onStartChange/onStopChange so it is recorded as one change.
            Ids.flip_vertical -> {
                onStartChange()
                component?.flipVertical()
                onStopChange()
            }

            Ids.flip_horizontal -> {
                onStartChange()
                component?.flipHorizontal()
                onStopChange()
            }

            Ids.fit_width -> {
                onStartChange()
                // This toggles the current value. The !! throws if no component is selected.
                component?.setFitWidth(!component?.isFitWidth()!!)
                onStopChange()
            }

            Ids.fit_height -> {
                onStartChange()
                component?.setFitHeight(!component?.isFitHeight()!!)
                onStopChange()
            }

            Ids.straight_angle -> {
                setStraightAngle()
            }

            Ids.zero_angle -> {
                setZeroAngle()
            }

            Ids.align_left -> {
                onStartChange()
                // Alignment codes are 0 for left, 2 for center and 1 for right, so they do not
                // follow button order.
                component?.setTextAlignment(0)
                onStopChange()
            }

            Ids.align_center -> {
                onStartChange()
                component?.setTextAlignment(2)
                onStopChange()
            }

            Ids.align_right -> {
                onStartChange()
                component?.setTextAlignment(1)
                onStopChange()
            }
        }
    }

    private fun setStraightAngle() {
        onStartChange()
        component?.setStraightAngle()
        onStopChange()
    }

    private fun setZeroAngle() {
        onStartChange()
        component?.setZeroAngle()
        onStopChange()
    }

    override fun shift(direction: ShiftDirection, distance: Float) {
        shift(direction, distance, firstTimeEvent)
    }

    /**
     * Whether this is the first shift comes from the stored firstTimeEvent flag, not from the
     * firstTime parameter.
     */
    override fun shift(direction: ShiftDirection, distance: Float, firstTime: Boolean) {
        component ?: return

        // Capture the flag before clearing it, so only the first shift of a gesture passes true
        // downstream and onStartChange runs once for it.
        val initFirstTime = firstTimeEvent
        if (firstTimeEvent) {
            firstTimeEvent = false
            onStartChange()
        }

        // A component that handles shifts itself gets the call directly. Otherwise an offset
        // scaled by distance is applied in a coroutine.
        if (component is ShiftListener) {
            (component as? ShiftListener)?.shift(direction, distance, initFirstTime)
        } else component?.let {
            it as TextComponent

            val start = createShiftOffset()
            val end = direction.offset(start.x, start.y).scale(distance)
            viewLifecycleOwner.lifecycleScope.launch {
                it.applyShift(end, initFirstTime)
            }
        }
    }

    companion object {
        const val TAG = "TextTransformOptionsFragment"

        private const val KEY_FIRST_TIME_EVENT = "KEY_FIRST_TIME_EVENT"

        @JvmStatic
        fun newInstance() =
            TextTransformOptionsFragment().apply {
                // An empty Bundle is needed so that requireArguments() in firstTimeEvent does not
                // throw.
                arguments = Bundle()
            }
    }
}
