/*
 * Shows a horizontal tool strip for moving, flipping, centering and rotating the selected layer,
 * and sends each chosen action to the current LayerTouchController. On view creation a coroutine
 * first resolves the selected component, runs onStopChange only when there is no saved state, and
 * then fills the adapter, while the strip layout and bottom bar are set up at once. Touches on the
 * four shift items go to a ShiftTouchProcessor that is given this fragment as its shift callback,
 * and plain clicks go to onMenuItemClick or to back navigation. The first shift calls
 * onStartChange once, tracked by a flag kept in the arguments Bundle, so the fragment needs the
 * arguments that newInstance supplies.
 */
package com.ixlevia.photostudio.visual.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.posters.ui.listener.shift.ShiftTouchProcessor
import com.ixlevia.posters.utils.shift.ShiftDirection
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import app.context.StudioLib
import com.ixlevia.posters.R
import kotlinx.coroutines.launch
import app.texture.control.LayerTouchController
import app.miniature.TintedIconItem
import app.miniature.ToolItem
import app.edit.shift.Shifter
import app.edit.shift.clearShift
import app.edit.shift.ScreenScale.sizeFor

class ElementPositioningOptionsFragment : BaseOptionsFragmentWithRecyclerView<LayerTouchController>(), Shifter {
    /**
     * Created once per fragment instance and wrapped by fastAdapter, which
     * setupRecyclerViewAdapter attaches to the list.
     */
    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    // Kept in the fragment arguments so the flag survives recreation
    private var firstTimeEvent: Boolean
        get() = requireArguments().getBoolean(KEY_FIRST_TIME_EVENT, true)
        set(value) {
            // requireArguments throws when no Bundle is set; the getter defaults to true, so it
            // reads true until the first shift writes false.
            requireArguments().putBoolean(KEY_FIRST_TIME_EVENT, value)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.positioningOptionsFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inside the coroutine the steps run in order: resolve the component, call onStopChange
        // only on a fresh start, then populate the menu.
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()

            if (savedInstanceState == null) {
                onStopChange()
            }

            setupRecyclerViewAdapter()
        }

        // Runs at once in onViewCreated, so the layout and spacing are in place before the
        // coroutine attaches the adapter.
        RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.recyclerSpacing))
        fillBottomBar()
    }

    private fun createMenuItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        val menuItems = arrayListOf<IItem<out RecyclerView.ViewHolder>>()
        menuItems.add(TintedIconItem(R.id.backButton,
            R.drawable.backArrow,
            width = resources.getDimensionPixelSize(R.dimen.menuItemSize),
            tooltipText = getString(R.string.positioningTitle)
        ))
        // The entries after the back item come from the tool catalog, and each one becomes a
        // ToolItem whose id is matched later in onMenuItemClick and in the touch listener.
        val tools = StudioLib.getToolCatalog().getMainMenuItems(101)
        menuItems.addAll(tools.map { ToolItem(it.itemId, it.titleRes, it.iconRes) })
        return menuItems
    }

    private fun fillBottomBar() {
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    /**
     * Returns true to consume the back press after restoring the component's saved position.
     */
    override fun onBackPressed(): Boolean {
        component?.restoreSavedPosition()
        return true
    }

    override fun onClick(v: View) {
        if (v.id == R.id.bottom_bar_apply_button) {
            onApplyChanges()
        }
    }

    /**
     * Called only with the four shift ids from the touch listener; any other id gives NONE.
     */
    private fun mapViewIdToShiftDirection(viewId: Int) =  when (viewId) {
        R.id.menu_shift_left -> ShiftDirection.LEFT
        R.id.menu_shift_right -> ShiftDirection.RIGHT
        R.id.menu_shift_up -> ShiftDirection.UP
        R.id.menu_shift_down -> ShiftDirection.DOWN
        else -> ShiftDirection.NONE
    }

    private fun onApplyChanges() {
        onStopChange()
        notifyParentFragmentOnApplyPressed()
    }

    /**
     * Ids with no branch are ignored, and that includes the shift ids, which act through the touch
     * listener instead.
     */
    private fun onMenuItemClick(id: Int) {
        when (id) {
            R.id.menu_flip_horizontal -> component?.flipHorizontally()
            R.id.menu_flip_vertical -> component?.flipVertically()
            R.id.menu_align_vertical -> component?.centerVertically()
            R.id.menu_align_horizontal -> component?.centerHorizontally()
            // Both rotation entries set an absolute angle, 0 or 90 degrees, rather than adding to
            // the current one.
            R.id.menu_zero_angle -> component?.rotation = 0f
            R.id.menu_straight_angle -> component?.rotation = 90f
        }
    }

    /**
     * The safe cast leaves component null when the selection is not a LayerTouchController, so
     * every later component?. call does nothing.
     */
    override fun onNewComponentSelected() {
        component = selectedComponentProvider?.selectedComponent as? LayerTouchController
        component?.setMirrorEnabled(true)
    }

    override fun shift(direction: ShiftDirection, currentMultiplier: Float) {
        shift(direction, currentMultiplier, firstTimeEvent)
    }

    /**
     * Reads the flag before clearing it, so the fallback path can tell applyShift whether this is
     * the first step; onStartChange runs only while the flag is still true.
     */
    override fun shift(direction: ShiftDirection, currentMultiplier: Float, firstTime: Boolean) {
        val component = component ?: return
        val isFirstTimeEvent = firstTimeEvent
        if (firstTimeEvent) {
            firstTimeEvent = false
            onStartChange()
        }

        // A component that is itself a Shifter handles the shift; otherwise the sizeFor offset is
        // scaled, so a multiplier of 2 doubles the offset vector passed to applyShift.
        if (component is Shifter) {
            component.shift(direction, currentMultiplier)
        } else {
            val shiftOffset = sizeFor()
            val offset = direction.toShiftOffset(shiftOffset.offsetX, shiftOffset.offsetY)
            component.applyShift(offset * currentMultiplier, isFirstTimeEvent)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupRecyclerViewAdapter() {
        // Bound to the view lifecycle scope, so its work ends with the view.
        val shiftTouchProcessor = ShiftTouchProcessor(viewLifecycleOwner.lifecycleScope, shiftCallback = this)

        itemAdapter.set(createMenuItemList())
        // Returns false so the touch is not consumed and the click listener can still fire for the
        // same item.
        fastAdapter.onTouchListener = { view, event, _, item, _ ->
            val itemId = item.identifier.toInt()
            when (itemId) {
                R.id.menu_shift_up, R.id.menu_shift_down, R.id.menu_shift_left, R.id.menu_shift_right -> {
                    shiftTouchProcessor.onTouch(view, event, mapViewIdToShiftDirection(itemId))
                }
            }
            false
        }

        // The back item triggers the activity's back press, and tool items are sent to
        // onMenuItemClick by their id.
        fastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> requireActivity().onBackPressed()
                is ToolItem -> onMenuItemClick(item.getId())
            }
            false
        }
        recyclerView.adapter = fastAdapter
    }

    fun discardShiftChanges() {
        clearShift()
    }

    companion object {
        const val TAG = "ElementPositioningOptionsFragment"
        private const val KEY_FIRST_TIME_EVENT = "KEY_FIRST_TIME_EVENT"

        @JvmStatic
        fun newInstance(): ElementPositioningOptionsFragment {
            // Supplies the empty Bundle that firstTimeEvent reads and writes.
            return ElementPositioningOptionsFragment().apply { arguments = Bundle() }
        }
    }
}
