/*
 * Edits the drop shadow of the selected layer through a blur slider and an opacity slider, with
 * apply, remove and back-to-revert actions. Two SvgCookies snapshots track the shadow: newState
 * holds the values being edited and oldState the values restored on back. Slider moves write to
 * newState and the component together, apply copies the component's live shadow values into both
 * snapshots, and back pushes oldState onto the component or clears its shadow bitmap. Slider drags
 * are wrapped in onStartChange and onStopChange, and onStateChanged copies the component's cookies
 * into both snapshots again. On view creation a coroutine resolves the component, enables its
 * handles, creates the shadow and opens the blur bar.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import com.mikepenz.fastadapter.select.getSelectExtension
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.posters.utils.ColorUtils
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.ixlevia.posters.R
import kotlinx.coroutines.launch
import app.texture.control.LayerTouchController
import app.texture.control.TransformUtils
import app.listeners.StateListener
import app.miniature.TintedIconItem
import app.miniature.ToolItem

class ElementShadowOptionsFragment : BaseOptionsFragmentWithRecyclerView<LayerTouchController>(), StateListener {

    /**
     * Both start as SvgCookies(0) and are filled from the component's cookies in
     * onNewComponentSelected and refreshState.
     */
    private val oldState = SvgCookies(0)
    private val newState = SvgCookies(0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.shadowOptionsFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            // Opens the blur bar after the component exists, which matches blur being the item
            // preselected in setupRecyclerView.
            component?.run {
                setHandlesEnabled(true)
                createShadow()
                showBlurMenu()
                invalidate()
            }

            if (savedInstanceState == null) {
                onStopChange()
            }
        }

        // Runs at once, while the coroutine above may still be pending.
        setupRecyclerView()
    }

    private fun createMenuItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        return listOf(
            TintedIconItem(R.id.backButton,
                R.drawable.backArrow,
                width = resources.getDimensionPixelSize(R.dimen.menuItemSize)
            ),
            ToolItem(VersionViewIds.firstId, R.string.blur, R.drawable.blurIcon),
            ToolItem(VersionViewIds.secondId, R.string.opacity, R.drawable.opacityIcon)
        )
    }

    /**
     * Clears the bar before adding controls, so switching between blur and opacity does not stack
     * scroll bars; scrollBarId later tells onValueChanged which property to change.
     */
    private fun fillBottomBar(scrollBarId: Int, value: Float) {
        bottomBar.apply {
            removeAllViews()
            addResetAndCloseButton()
            addScrollBar(0, scrollBarId, value)
            addApplyButton()
        }
    }

    /**
     * Writes the same cookies into both snapshots, so after an outside state change no edit is
     * left to revert.
     */
    private fun refreshState() {
        component?.copyCookies()?.let {
            oldState.copyFrom(it)
            newState.copyFrom(it)
        }
    }

    /**
     * The shadow counts as dirty when any value differs from its default: size, alpha 255, or zero
     * offsets. For example, alpha 128 is dirty and gets a start/stop change with new cookies,
     * while an untouched shadow only has its bitmap cleared.
     */
    private fun removeShadow() {
        val isDirty =
            newState.shadowSize != SvgCookies.defaultShadowSize
                    || newState.shadowAlpha != 255
                    || newState.shadowXRatio != 0f
                    || newState.shadowYRatio != 0f

        // Marks both snapshots as having no shadow, so a later back press takes the
        // clearShadowBitmap branch.
        newState.apply {
            shadowSize = SvgCookies.defaultShadowSize
            hasShadow = false
        }
        oldState.apply {
            shadowSize = SvgCookies.defaultShadowSize
            hasShadow = false
        }

        if (isDirty) {
            onStartChange()

            component?.run {
                clearShadowBitmap()
                applyCookies(newState)
                invalidate()
            }
            onStopChange()
        } else {
            component?.run {
                clearShadowBitmap()
                invalidate()
            }
        }

        closeShadowMenu()
    }

    private fun closeShadowMenu() {
        component?.setHandlesEnabled(false)
    }

    /**
     * Copies the component's live values into both snapshots, so a later back press restores the
     * applied shadow; passing false commits without leaving, as onNewComponentSelected does.
     */
    private fun onApplyChanges(allowBack: Boolean = true) {
        component?.run {
            newState.apply {
                shadowAlpha = this@run.shadowAlpha
                shadowSize = this@run.shadowSize
                shadowXRatio = shadowOffsetX
                shadowYRatio = shadowOffsetY
                hasShadow = true
            }
            oldState.apply {
                shadowAlpha = this@run.shadowAlpha
                shadowSize = this@run.shadowSize
                shadowXRatio = shadowOffsetX
                shadowYRatio = shadowOffsetY
                hasShadow =true
            }
        }

        closeShadowMenu()
        onStopChange()

        if (allowBack) {
            requireActivity().onBackPressed()
        }
    }

    override fun onNewComponentSelected() {
        // Commits the outgoing component's shadow before the selection changes: it resets
        // translation, disables handles and applies without navigating.
        component?.run {
            resetTranslation()
            setHandlesEnabled(false)
            onApplyChanges(false)
        }

        component = selectedComponentProvider?.selectedComponent as? LayerTouchController
        component?.copyCookies()?.let {
            oldState.id = it.id
            newState.id = it.id
            oldState.copyFrom(it)
            newState.copyFrom(it)

            component?.run {
                // A zero alpha is raised to 255 on newState and on the component, while oldState
                // keeps 0, so back restores the original value.
                if (shadowAlpha == 0) {
                    newState.shadowAlpha = 255
                    shadowAlpha = 255
                }
            }
        }
    }

    override fun onBackPressed(): Boolean {
        component?.run {
            // Restores the saved values and recomputes the matrix when a shadow existed; otherwise
            // it removes the bitmap. Returning true consumes the press.
            if (oldState.hasShadow) {
                shadowSize = oldState.shadowSize
                shadowAlpha = oldState.shadowAlpha
                shadowOffsetX = oldState.shadowXRatio
                shadowOffsetY = oldState.shadowYRatio
                updateMatrix()
                invalidate()
            } else clearShadowBitmap()
        }

        closeShadowMenu()

        return true
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.bottom_bar_apply_button -> onApplyChanges()
            // After removal the back press finds oldState.hasShadow false and clears the bitmap
            // again.
            R.id.removeButton -> {
                removeShadow()
                requireActivity().onBackPressed()
            }
        }
    }

    override fun onValueChanged(scrollBar: CustomScrollBar) {
        component?.run {
            when (scrollBar.id) {
                VersionViewIds.firstId -> {
                    // Converts slider progress to a view shadow size; showBlurMenu uses
                    // toStyleShadowSize for the reverse.
                    newState.shadowSize = TransformUtils.toViewShadowSize(scrollBar.progress)
                    this.shadowSize = newState.shadowSize
                    invalidate()
                }

                VersionViewIds.secondId -> {
                    // The opacity slider is offset by 50 in both directions: showOpacityMenu
                    // subtracts 50 from the percent, and this adds it back, so a slider value of 0
                    // means 50 percent.
                    newState.shadowAlpha =
                        ColorUtils.percentFloatToAlpha(scrollBar.progressFloat + 50)
                    this.shadowAlpha = newState.shadowAlpha
                    invalidate()
                }
            }
        }
    }

    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        // onStartChange runs before super and onStopChange after super, so each drag is wrapped as
        // a single change.
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    override fun onStateChanged() {
        refreshState()
    }

    private fun setupRecyclerView() {
        RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.recyclerSpacing))
        val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
        itemAdapter.set(createMenuItemList())

        val fastAdapter = FastAdapter.with(itemAdapter)
        // Allows single selection with no deselection and preselects blur to match the bar opened
        // in onViewCreated.
        val selectExtension = fastAdapter.getSelectExtension().apply {
            isSelectable = true
            allowDeselection = false
            selectByIdentifier(VersionViewIds.firstId.toLong(), true, false)
        }

        fastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> requireActivity().onBackPressed()
                is ToolItem -> {
                    when (item.identifier.toInt()) {
                        VersionViewIds.firstId -> showBlurMenu()
                        VersionViewIds.secondId -> showOpacityMenu()
                    }
                }
            }
            false
        }
        recyclerView.adapter = fastAdapter
    }

    private fun showBlurMenu() {
        fillBottomBar(VersionViewIds.firstId, TransformUtils.toStyleShadowSize(newState.shadowSize).toFloat())
    }

    private fun showOpacityMenu() {
        fillBottomBar(VersionViewIds.secondId, ColorUtils.alphaToPercentFloat(newState.shadowAlpha) - 50)
    }

    companion object {
        const val TAG = "ElementShadowOptionsFragment"

        @JvmStatic
        fun newInstance() = ElementShadowOptionsFragment()
    }
}
