/*
 * Lets the user build or edit a gradient's colors in a scrolling list backed by a
 * SliderListAdapter, which is stored in the shared activity view model as job. onViewCreated
 * creates that adapter, filling it from an existing gradient when an id argument is given. It then
 * wires the auto-balance checkbox, the add button and the color picker result listener. Both
 * adding and editing go through GradientColorPickerDialog: the add button opens it with action 0,
 * the adapter's onFinished callback opens it with action 1, and the listener handles the returned
 * color by the same code.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.ixlevia.posters.R
import ui.binding.ActionListBinding as GradientColorsFragmentBinding
import com.ixlevia.photostudio.visual.components.gradient.GradientColorPickerDialog
import com.ixlevia.photostudio.visual.components.gradient.GradientDialogsViewModel
import gradient.ColorPosition
import app.dalrotec.list.SliderListAdapter
import viewutil.viewBinding

class GradientColorsFragment : Fragment(R.layout.gradient_colors_fragment) {

    private val binding by viewBinding(GradientColorsFragmentBinding::bind)
    private val viewModel: GradientDialogsViewModel by activityViewModels()
    /**
     * Kept in a field so the adapter listener can switch scrollEnabled on the same instance that
     * is set on the recycler view.
     */
    private val colorsLayoutManager = GradientColorsLayoutManager(context)

    // currently selected color
    private val selectedColor: Int
        get() = if (viewModel.job!!.itemCount > 0) viewModel.job!!.selectedValue else -1

    // listener for the dialog fragment
    private fun registerFragmentResultListener() {
        // Action 0 appends the returned color as a new item and 1 applies it to the selected item;
        // the -1 default for a missing action, or any other value, is ignored.
        childFragmentManager.setFragmentResultListener("REQUEST_KEY_COLOR_PICKER_DIALOG", this) { _, bundle ->
            when (bundle.getInt("RESULT_KEY_COLOR_ACTION", -1)) {
                0 -> {
                    viewModel.job?.addNewItem(bundle.getInt("RESULT_KEY_COLOR"))
                }

                1 -> {
                    viewModel.job?.setSelectedParam(bundle.getInt("RESULT_KEY_COLOR"))
                }
            }
        }
    }

    private fun setupButtons() {
        binding.checkBox.setOnCheckedChangeListener { _, checked ->
            viewModel.job?.setAutoBalance(checked)
            // Only switching balancing on triggers an immediate rebalance.
            if (checked) {
                viewModel.job?.rebalanceAndRefresh()
            }
        }

        binding.actionButton.setOnClickListener {
            showColorPickerDialog(0)
        }
    }

    private fun setupColorsRecyclerView() {
        val data = ArrayList<ColorPosition>()
        // if editing, load the existed gradient colors
        val id= requireArguments().getInt("ARG_GRADIENT_ID", -1)
        // Ids of 0 or below, including the -1 default, leave the list empty for a new gradient.
        if (id > 0) {
            val sdata = viewModel.getTextureById(id)
                .gradient.colors


            for (i in sdata.indices) {
                data.add(ColorPosition(sdata[i].threshold, sdata[i].color))
            }
        }

        viewModel.job = SliderListAdapter(object : SliderListAdapter.ChangeListener {
            override fun onChanged(colorAction: Int, colorNewPosition: Int) {
                // Code 1 scrolls to the last item and 2 or 3 to the reported position; 4 and 5
                // lock and unlock list scrolling.
                when (colorAction) {
                    1 -> {
                        binding.recyclerView.scrollToPosition(viewModel.job!!.itemCount - 1)
                    }

                    2, 3 -> {
                        binding.recyclerView.scrollToPosition(colorNewPosition)
                    }

                    4 -> {
                        colorsLayoutManager.scrollEnabled = false
                    }

                    5 -> {
                        colorsLayoutManager.scrollEnabled = true
                    }
                }
            }

            override fun onFinished() {
                showColorPickerDialog(1)
            }
        }, data)
        viewModel.cancelPending()

        binding.recyclerView.layoutManager = colorsLayoutManager
        binding.recyclerView.adapter = viewModel.job
    }

    private fun showColorPickerDialog(colorAction: Int) {
        GradientColorPickerDialog.show(childFragmentManager, colorAction, selectedColor)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first because it assigns viewModel.job, which selectedColor dereferences with !!
        // when a picker is opened.
        setupColorsRecyclerView()
        setupButtons()
        registerFragmentResultListener()
    }
}
