/*
 * Shows a horizontal list of transform actions for the selected text component: a back item, items
 * from the tool catalog, and shift buttons that act while they are held. A click goes to
 * onMenuItemClick, which wraps each edit in onStartChange and onStopChange. A touch on a shift
 * button goes through ShiftTouchProcessor, which calls this fragment's shift methods. A first-time
 * flag kept in the arguments Bundle is set on each press and cleared by the first shift, so
 * onStartChange runs once per gesture. The list is built only after the component lookup in
 * onViewCreated, because building it reads the component.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.visual.components.TextComponent
import com.ixlevia.posters.ui.listener.shift.ShiftTouchProcessor
import com.ixlevia.posters.utils.shift.ShiftDirection
import app.miniature.TintedIconItem as BackItem
import com.ixlevia.photostudio.visual.adapters.viewholders.MainMenuAdapterItem
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import kotlinx.coroutines.launch
import app.context.StudioLib
import com.ixlevia.posters.R
import app.edit.shift.Shifter as ShiftListener
import app.edit.shift.ScreenScale.sizeFor as createShiftOffset

/**
 * Options fragment with the transform actions and shift buttons for the selected text component.
 */
class TextTransformOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextComponent>(), ShiftListener {

    // recycler view related fields
    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    /**
     * Wraps itemAdapter and becomes the recycler's adapter in setupRecyclerViewAdapter.
     */
    private val fastAdapter = FastAdapter.with(itemAdapter)

    /**
     * Kept in the arguments Bundle, not in a field, and read as true when the key is absent;
     * requireArguments throws if no Bundle was set, which newInstance prevents.
     */
    private var firstTimeEvent: Boolean
        get() = requireArguments().getBoolean(KEY_FIRST_TIME_EVENT, true)
        set(firstTimeEvent) {
            requireArguments().putBoolean(KEY_FIRST_TIME_EVENT, firstTimeEvent)
        }

    /**
     * Throws if component is null, so it must run after onNewComponentSelectedAsync. A multi-line,
     * non-vertical component gets catalog id 9; multi-line vertical and single-line components
     * both get 8.
     */
    private fun createMenuItemList(): MutableList<IItem<out RecyclerView.ViewHolder>> {
        val operationId = if (component!!.isMultiLine) {
            if (!component!!.isVertical) 9
            else 8
        } else {
            8
        }

        return mutableListOf<IItem<out RecyclerView.ViewHolder>>().apply {
            // Added first so the back item sits leftmost, with its width fixed to menu_item_size.
            add(BackItem(R.id.back_button, R.drawable.ic_back, width = resources.getDimensionPixelSize(R.dimen.menu_item_size)))
            // Each catalog entry keeps its itemId as the identifier, which the click listener
            // turns back into an Int for onMenuItemClick.
            addAll(StudioLib.getToolCatalog().getMainMenuItems(operationId).map {
                MainMenuAdapterItem(it.itemId, it.titleRes, it.iconRes)
            })
        }
    }

    private fun fillBottomBar() {
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    private fun setupRecyclerViewAdapter() {
        // Tied to the view lifecycle scope; it reports movement through this fragment's
        // shift(direction, distance).
        val shiftTouchProcessor = ShiftTouchProcessor(viewLifecycleOwner.lifecycleScope, this)
        itemAdapter.set(createMenuItemList())

        // Only the four shift ids are handled here, and returning false leaves the touch
        // unconsumed.
        fastAdapter.onTouchListener = { v: View, motionEvent: MotionEvent, _, item: IItem<out RecyclerView.ViewHolder>, _ ->
            val itemId = item.identifier.toInt()
            if (itemId == R.id.menu_shift_up || itemId == R.id.menu_shift_down || itemId == R.id.menu_shift_left || itemId == R.id.menu_shift_right) {
                if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Each new press re-arms the flag so the first shift of this gesture opens a
                    // change.
                    firstTimeEvent = true
                }
                shiftTouchProcessor.onTouch(v, motionEvent, mapViewIdToShiftDirection(itemId))
            }
            false
        }
        // The back item triggers the activity's back handling, catalog items dispatch by id, and
        // other item types are ignored.
        fastAdapter.onClickListener = { _: View?, _: IAdapter<IItem<out RecyclerView.ViewHolder>>, item: IItem<out RecyclerView.ViewHolder>, _: Int ->
            if (item is BackItem)
                requireActivity().onBackPressed()
            else if (item is MainMenuAdapterItem)
                onMenuItemClick(item.identifier.toInt())

            false
        }
        recyclerView.adapter = fastAdapter
    }

    /**
     * Any id other than the four shift ids maps to NONE.
     */
    private fun mapViewIdToShiftDirection(viewId: Int): ShiftDirection =
        when (viewId) {
            R.id.menu_shift_up -> ShiftDirection.UP
            R.id.menu_shift_right -> ShiftDirection.RIGHT
            R.id.menu_shift_down -> ShiftDirection.DOWN
            R.id.menu_shift_left -> ShiftDirection.LEFT
            else -> ShiftDirection.NONE
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // init component and recycler view
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()

            // Runs only on fresh creation, not when the state is restored.
            if (savedInstanceState == null) {
                onStopChange()
            }
            setupRecyclerViewAdapter()
        }

        RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.list_spacing))
        fillBottomBar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_text_transform_options, container, false)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.bottom_bar_apply_button) {
            onApplyChanges()
        }
    }

    /**
     * Applies any pending component changes and reports the back press as handled.
     */
    override fun onBackPressed(): Boolean {
        component?.applyChanges()
        return true
    }

    override fun onNewComponentSelected() {
        // The safe cast leaves component null when the selection is not a TextComponent.
        component = selectedComponentProvider?.getSelectedComponent() as? TextComponent
    }

    private fun onApplyChanges() {
        super.notifyParentFragmentOnApplyPressed()
    }

    /**
     * Flips toggle the current state: for example, isFlipVertical false becomes true. Ids with no
     * branch, including the shift ids, do nothing.
     */
    private fun onMenuItemClick(itemId: Int) {
        when (itemId) {
            R.id.text_menu_flip_vertical -> {
                onStartChange()
                component?.let { it.setFlipVertical(!it.isFlipVertical) }
                onStopChange()
            }

            R.id.text_menu_flip_horizontal -> {
                onStartChange()
                component?.let { it.setFlipHorizontal(!it.isFlipHorizontal) }
                onStopChange()
            }

            R.id.menu_align_horizontal -> {
                onStartChange()
                // Centres the text horizontally; the vertical item below centres it vertically.
                component?.onRelease()
                onStopChange()
            }

            R.id.menu_align_vertical -> {
                onStartChange()
                component?.onPress()
                onStopChange()
            }

            R.id.menu_straight_angle -> {
                setStraightAngle()
            }

            R.id.menu_zero_angle -> {
                setZeroAngle()
            }

            R.id.text_align_left -> {
                onStartChange()
                component?.setAlignment(0)
                onStopChange()
            }

            R.id.text_align_center -> {
                onStartChange()
                component?.setAlignment(2)
                onStopChange()
            }

            R.id.text_align_right -> {
                onStartChange()
                component?.setAlignment(1)
                onStopChange()
            }
        }
    }

    private fun setStraightAngle() {
        onStartChange()
        component?.straightenAngle()
        onStopChange()
    }

    private fun setZeroAngle() {
        onStartChange()
        component?.resetAngle()
        onStopChange()
    }

    override fun shift(direction: ShiftDirection, distance: Float) {
        // Passes the stored flag as the firstTime argument.
        shift(direction, distance, firstTimeEvent)
    }

    override fun shift(direction: ShiftDirection, distance: Float, firstTime: Boolean) {
        // Without a component it returns early and leaves the flag untouched.
        component ?: return

        // Captures the flag before it is cleared, so a delegating component sees true on the first
        // call of a gesture and false after it.
        val initFirstTime = firstTimeEvent
        if (firstTimeEvent) {
            firstTimeEvent = false
            onStartChange()
        }

        // The component takes over the shift when it implements ShiftListener itself.
        if (component is ShiftListener) {
            (component as? ShiftListener)?.shift(direction, distance, initFirstTime)
        } else component?.let {
            it as TextComponent

            // The base offset is turned into a vector for the direction and scaled by distance.
            val start = createShiftOffset()
            val end = direction.toShiftOffset(start.offsetX, start.offsetY) * distance
            // Moves the component in the view lifecycle scope, so the move runs after shift
            // returns and is cancelled if the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                it.shiftLeftTop(end.offsetX, end.offsetY)
            }
        }
    }

    companion object {
        const val TAG = "TextTransformOptionsFragment"

        /**
         * Key for the first-time flag in the arguments Bundle.
         */
        private const val KEY_FIRST_TIME_EVENT = "KEY_FIRST_TIME_EVENT"

        @JvmStatic
        fun newInstance() =
            TextTransformOptionsFragment().apply {
                // Supplies the empty Bundle that firstTimeEvent reads and writes through
                // requireArguments.
                arguments = Bundle()
            }
    }
}
