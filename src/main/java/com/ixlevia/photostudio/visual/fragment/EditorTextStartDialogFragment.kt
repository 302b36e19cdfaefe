/*
 * Builds a start panel with up to three option cards, each of which only posts a signal to a view
 * model shared with the host activity, and hosts a preset list child fragment. Which cards show
 * depends on whether the text cookie cache is empty and on two fragment arguments. The buttons
 * container's aspect ratio is then picked from a string resource to match. onViewCreated runs the
 * UI setup first and then attaches the preset list.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.ixlevia.posters.R
import ui.binding.AppBarContentBinding as FragmentEditorTextStartDialogBinding
import com.ixlevia.photostudio.utils.TextCookieCache
import com.ixlevia.photostudio.utils.activity_result_api.PickTextContract
import com.ixlevia.photostudio.utils.extensions.FragmentArgumentDelegate
import com.ixlevia.photostudio.visual.viewmodel.SignalViewModel
import viewutil.viewBinding

class EditorTextStartDialogFragment : Fragment(R.layout.fragment_editor_text_start_dialog) {
    private val binding: FragmentEditorTextStartDialogBinding by viewBinding(FragmentEditorTextStartDialogBinding::bind)
    /**
     * Scoped to the activity, so the activity and sibling fragments receive the same refresh,
     * apply and reset posts.
     */
    private val viewModel: SignalViewModel by activityViewModels()

    /**
     * Reads false when the argument was never supplied.
     */
    private val showArtText: Boolean by FragmentArgumentDelegate(Boolean::class.javaObjectType, KEY_SHOW_ART_TEXT, false)
    /**
     * Falls back to EDITOR_TEXT_ACTIVITY when no target argument is present.
     */
    private val forwardTarget: PickTextContract.ForwardTarget by FragmentArgumentDelegate(
        PickTextContract.ForwardTarget::class.java, "KEY_FORWARD_TARGET",
        PickTextContract.ForwardTarget.EDITOR_TEXT_ACTIVITY)

    private fun setupUI() {
        // The cache is read once per view creation, so card visibility does not follow later cache
        // changes.
        val isCookieBufferEmpty = TextCookieCache.getInstance().isEmpty()

        binding.secondaryCard.setOnClickListener {
            viewModel.postRefresh()
        }

        binding.primaryCard.setOnClickListener {
            viewModel.postApply()
        }

        binding.tertiaryCard.setOnClickListener {
            viewModel.postReset()
        }

        binding.primaryCard.isVisible = !isCookieBufferEmpty
        binding.tertiaryCard.isVisible = showArtText && forwardTarget == PickTextContract.ForwardTarget.EDITOR_TEXT_ACTIVITY

        // Example: a non-empty cache with target EDITOR_TEXT_ACTIVITY picks the extended ratio;
        // any other combination picks the default.
        val textResId = if (isCookieBufferEmpty || forwardTarget != PickTextContract.ForwardTarget.EDITOR_TEXT_ACTIVITY) R.string.start_dialog_ratio_default else R.string.start_dialog_ratio_extended

        ConstraintSet().apply {
            // Cloning keeps the layout's existing constraints, so applying the set changes only
            // the ratio.
            clone(binding.mainContent)
            // The ratio depends on how many option buttons are shown
            setDimensionRatio(R.id.buttons_container, getString(textResId))
            applyTo(binding.mainContent)
        }
    }


    private fun showPresetsFragment() {
        // Skips the transaction when a preset list is already in the container, so a restored
        // child is not replaced by a new one.
        if (childFragmentManager.findFragmentById(R.id.text_preset_list_container) is TextPresetListFragment) return
        childFragmentManager.beginTransaction()
            .replace(R.id.text_preset_list_container, TextPresetListFragment())
            .commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
        showPresetsFragment()
    }

    companion object {
        const val KEY_SHOW_ART_TEXT = "KEY_SHOW_ART_TEXT"
    }
}
