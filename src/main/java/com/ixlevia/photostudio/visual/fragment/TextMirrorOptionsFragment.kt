/*
 * Lets the user edit the mirror effect of a selected text component. When the view is created it
 * turns mirror mode and mirror editing on. A scroll bar then sets the mirror alpha or level, and
 * the user either applies or resets. Two cookies are kept: oldState is a copy taken at selection,
 * and newState collects the edits. Both are saved in the instance state. Edits are wrapped in
 * onStartChange and onStopChange. Touches on layers are turned off for as long as the view exists.
 */
package com.ixlevia.photostudio.visual.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import co.mobiwise.materialintro.view.MaterialIntroView

import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.utils.ColorUtils

import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.select.getSelectExtension

import app.context.StudioLib
import intro.IntroListener
import com.ixlevia.photostudio.visual.components.HelpOverlay
import app.miniature.TintedIconItem
import app.miniature.ToolItem
import app.listeners.LayersTouchListener
import com.ixlevia.posters.R
import kotlinx.coroutines.launch

class TextMirrorOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextEditorComponent>() {
    /**
     * The help overlay, set only when the remote flag was on when the view was created.
     */
    private var helpView: MaterialIntroView? = null
    private var isHelpActive = false
    /**
     * Copy of the component's cookie taken at selection. It is only written to the saved state
     * here.
     */
    private val oldState = TextCookie()
    /**
     * Working copy that takes the mirror mode, alpha and level chosen in this fragment.
     */
    private val newState = TextCookie()
    /**
     * Set only when the host activity implements the listener. It is cleared in onDestroyView.
     */
    private var onLayersTouchEnabled: LayersTouchListener? = null
    private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LayersTouchListener) {
            onLayersTouchEnabled = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Marks the state as restored so the next onNewComponentSelected keeps these cookies
        // instead of copying them from the component.
        if (savedInstanceState != null) {
            isStateRestored = true
            oldState.copyFrom(savedInstanceState.getParcelable(OLD_STATE_KEY))
            newState.copyFrom(savedInstanceState.getParcelable(NEW_STATE_KEY))
        }
        // Waits for onNewComponentSelectedAsync so that component is set before mirror mode is
        // turned on.
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            onLayersTouchEnabled?.setLayersTouchEnabled(false)

            component?.let {
                newState.isMirrorMode = true
                it.setMirrorMode(true)
                it.setMirrorEditing(true)
            }

            // Only a fresh start calls onStopChange after enabling mirror mode. A restored view
            // skips it.
            if (savedInstanceState == null) {
                onStopChange()
            }
        }
        RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.default_padding_m))
        setupRecyclerViewAdapter()
        checkCanShowHelp()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_brush_options, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        onLayersTouchEnabled?.setLayersTouchEnabled(true)
        onLayersTouchEnabled = null
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_apply_button -> onApplyChanges()
            R.id.bottom_bar_reset_and_close_button -> onResetButtonClick()
        }
    }

    /**
     * While help is active, Back closes a visible overlay and returns false. Otherwise it leaves
     * mirror editing with mirror mode taken from newState and returns true.
     */
    override fun onBackPressed(): Boolean {
        if (isHelpActive) {
            if (helpView?.visibility == View.VISIBLE) {
                helpView!!.dismiss()
            }
            return false
        }

        component?.apply {
            setMirrorMode(newState.isMirrorMode)
            setMirrorEditing(false)
        }
        return true
    }

    /**
     * isStateRestored applies once. The first selection after a restore keeps the restored
     * cookies, and later selections copy the component's cookie into both. If the selection is not
     * a TextEditorComponent, component becomes null.
     */
    override fun onNewComponentSelected() {
        val textComponent = selectedComponentProvider?.selectedComponent as? TextEditorComponent
        textComponent?.let {
            if (!isStateRestored) {
                val cookie = it.cookie
                oldState.copyFrom(cookie)
                newState.copyFrom(cookie)
            }
            isStateRestored = false
        }
        component = textComponent
    }

    override fun onValueChanged(scrollBar: CustomScrollBar) {
        component?.apply {
            // The progress is offset by 50 before conversion, so progress 0 gives 50 and progress
            // 20 gives 70.
            val value = scrollBar.progress + 50
            when (scrollBar.id) {
                R.id.opt_1 -> {
                    newState.mirrorAlpha = ColorUtils.percentToAlpha(value)
                    setMirrorAlpha(newState.mirrorAlpha)
                    invalidate()
                }
                R.id.opt_2 -> {
                    // The level is stored inverted relative to the scroll bar value
                    newState.mirrorLevel = 255 - ColorUtils.percentToAlpha(value)
                    // Example: if percentToAlpha gives 200, the stored level is 55.
                    setMirrorLevel(newState.mirrorLevel)
                    invalidate()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(OLD_STATE_KEY, oldState)
        outState.putParcelable(NEW_STATE_KEY, newState)
    }

    /**
     * onStartChange runs before the base handling, and onStopChange runs after it in
     * onStopTrackingTouch, so each drag is bracketed by one start and one stop.
     */
    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    private fun checkCanShowHelp() {
        // Reads the remote flag each time the view is created. Help shows only while it is true.
        isHelpActive = StudioLib.getRemoteConfig().getBoolean("SHOW_MIRROR_HELP")
        if (isHelpActive) {
            helpView = HelpOverlay.show(
                activity, null, R.string.help_mirror,
                object : IntroListener {
                    override fun onClose() {
                        onHelpCompleted()
                    }
                }
            )
        }
    }

    /**
     * The ids opt_1 and opt_2 are the same ids that onValueChanged and the click listener match
     * on. The back icon comes first.
     */
    private fun createMenuItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        return listOf(
            TintedIconItem(R.id.opt_1_tab, R.drawable.ic_back,
                           width = resources.getDimensionPixelSize(R.dimen.button_image_size)),
            ToolItem(R.id.opt_1, R.string.alpha, R.drawable.ic_brush_opacity),
            ToolItem(R.id.opt_2, R.string.line_height, R.drawable.ic_line_height),
        )
    }

    /**
     * Rebuilds the bar from empty each time so that only one scroll bar is present, between the
     * reset and apply buttons.
     */
    private fun fillBottomBar(id: Int, progress: Int) {
        bottomBar.removeAllViews()
        bottomBar.addResetAndCloseButton()
        bottomBar.addScrollBar(50, id, progress)
        bottomBar.addApplyButton()
    }

    private fun onAlphaClick() {
        // Reads the current alpha from newState so the bar opens at the last chosen value.
        val progress = ColorUtils.alphaToPercent(newState.mirrorAlpha)
        fillBottomBar(R.id.opt_1, progress)
    }

    private fun onApplyChanges() {
        // Ends mirror editing but leaves mirror mode as it is before telling the parent.
        component?.setMirrorEditing(false)
        notifyParentFragmentOnApplyPressed()
    }

    private fun onHelpCompleted() {
        isHelpActive = false
        // Sets the flag to "0" once the overlay has been closed.
        StudioLib.getRemoteConfig().setValue("SHOW_MIRROR_HELP", "0")
    }

    private fun onLevelClick() {
        // Undoes the 255 inversion used in onValueChanged before converting to a percent.
        val progress = ColorUtils.alphaToPercent(255 - newState.mirrorLevel)
        fillBottomBar(R.id.opt_2, progress)
    }

    /**
     * Reset turns mirror mode off inside its own start/stop change, then presses back on the
     * activity.
     */
    private fun onResetButtonClick() {
        newState.isMirrorMode = false
        onStartChange()

        component?.apply {
            setMirrorMode(newState.isMirrorMode)
            invalidate()
        }

        onStopChange()
        activity?.onBackPressed()
    }

    private fun setupRecyclerViewAdapter() {
        itemAdapter.set(createMenuItemList())
        // Returns false for every click. The back icon presses back on the activity, and tool
        // items open their scroll bar.
        fastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> requireActivity().onBackPressed()
                is ToolItem -> when (item.identifier.toInt()) {
                    R.id.opt_1 -> onAlphaClick()
                    R.id.opt_2 -> onLevelClick()
                }
            }
            false
        }

        // Preselects the alpha tool and disallows deselection so one tool stays highlighted.
        fastAdapter.getSelectExtension().apply {
            isSelectable = true
            allowDeselection = false
            selectByIdentifier(R.id.opt_1.toLong(), true, false)
        }
        recyclerView.adapter = fastAdapter
    }

    companion object {
        /**
         * Bundle keys under which the two cookies are saved and read back in onViewCreated.
         */
        private const val NEW_STATE_KEY = "NEW_STATE_KEY"
        private const val OLD_STATE_KEY = "OLD_STATE_KEY"
        const val TAG = "TextMirrorOptionsFragment"

        @JvmStatic
        fun newInstance() = TextMirrorOptionsFragment()
    }
}
