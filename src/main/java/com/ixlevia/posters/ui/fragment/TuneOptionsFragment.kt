/*
 * Drives seven tone adjustments from seek bars against the activity-scoped LayerPhotoViewModel, so
 * these values are shared with other fragments of the same activity. User drags are shifted from
 * the bar's 0..100 range to a value centered on 0 and pushed into the view model. adjustmentsLive
 * then writes the current values back onto the bars and toggles the reset button. Applying selects
 * the filter and goes back, while the hardware back key cancels the edit.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.ixlevia.posters.R
import app.binding.ColorAdjustBinding as FragmentTuneOptionsBinding
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import viewutil.viewBinding

class TuneOptionsFragment : Fragment(R.layout.fragment_tune_options), View.OnClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener {
    private val binding by viewBinding(FragmentTuneOptionsBinding::bind)
    private val viewModel by activityViewModels<LayerPhotoViewModel>()

    /**
     * Branches on the clicked view's id: the first branch selects the filter before leaving, and
     * the second clears the filter and then commits the now-neutral adjustments.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.applyBtn -> {
                viewModel.onFilterSelected()
                requireActivity().onBackPressed()
            }

            R.id.reset -> {
                viewModel.clearFilter()
                viewModel.commitAdjustments()
            }
        }
    }

    /**
     * Only the release of the back key is handled, so one press cancels only once; key-down and
     * every other key return false and pass through.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event?.action == KeyEvent.ACTION_UP) {
                viewModel.cancelEdit()
                activity?.onBackPressed()
                return true
            }
        }
        return false
    }

    /**
     * The fromUser check ignores progress set by the observer in onViewCreated, which would
     * otherwise feed the same values back into the view model. Example: dragging brightness to 80
     * calls setBrightness(30), and dragging it to 0 gives -50.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            when (seekBar.id) {
                R.id.brightness_seek_bar -> viewModel.setBrightness(progress - 50)
                R.id.contrast_seek_bar -> viewModel.setContrast(progress - 50)
                R.id.highlights_seek_bar -> viewModel.setHighlights(progress - 50)
                R.id.midtones_seek_bar -> viewModel.setMidtones(progress - 50)
                R.id.saturation_seek_bar -> viewModel.setSaturation(progress - 50)
                R.id.shadows_seek_bar -> viewModel.setShadows(progress - 50)
                R.id.temperature_seek_bar -> viewModel.setTemperature(progress - 50)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root view must be focusable and hold focus to receive key events; otherwise onKey
        // never sees the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        setupUi()

        // Adjustment values are centered on 0, seek bars run 0..100 with 50 as neutral
        viewModel.adjustmentsLive.observe(viewLifecycleOwner) { adjustments ->
            binding.apply {
                // Example: a brightnessProgress of -20 puts the bar at 30.
                brightnessSeekBar.progress = adjustments.brightnessProgress + 50
                contrastSeekBar.progress = adjustments.contrastProgress + 50
                saturationSeekBar.progress = adjustments.saturationProgress + 50
                temperatureSeekBar.progress = adjustments.temperatureProgress + 50
                highlightsSeekBar.progress = adjustments.highlightsProgress + 50
                midtonesSeekBar.progress = adjustments.midtonesProgress + 50
                shadowsSeekBar.progress = adjustments.shadowsProgress + 50
                // Reset is enabled only while at least one of the seven values differs from 0, the
                // neutral state.
                resetButton.isEnabled =
                    adjustments.brightnessProgress != 0 || adjustments.contrastProgress != 0
                            || adjustments.saturationProgress != 0 || adjustments.temperatureProgress != 0
                            || adjustments.highlightsProgress != 0 || adjustments.midtonesProgress != 0 || adjustments.shadowsProgress != 0
            }
        }
    }

    /**
     * Every bar gets max 100, so 50 sits at the midpoint that the ±50 offsets assume. The fragment
     * listens to all seven bars, and onProgressChanged tells them apart by id.
     */
    private fun setupUi() {
        binding.apply {
            resetButton.setOnClickListener(this@TuneOptionsFragment)
            applyButton.setOnClickListener(this@TuneOptionsFragment)
            brightnessSeekBar.max = 100
            brightnessSeekBar.setOnSeekBarChangeListener(this@TuneOptionsFragment)
            contrastSeekBar.max = 100
            contrastSeekBar.setOnSeekBarChangeListener(this@TuneOptionsFragment)
            saturationSeekBar.max = 100
            saturationSeekBar.setOnSeekBarChangeListener(this@TuneOptionsFragment)
            temperatureSeekBar.max = 100
            temperatureSeekBar.setOnSeekBarChangeListener(this@TuneOptionsFragment)
            highlightsSeekBar.max = 100
            highlightsSeekBar.setOnSeekBarChangeListener(this@TuneOptionsFragment)
            midtonesSeekBar.max = 100
            midtonesSeekBar.setOnSeekBarChangeListener(this@TuneOptionsFragment)
            shadowsSeekBar.max = 100
            shadowsSeekBar.setOnSeekBarChangeListener(this@TuneOptionsFragment)
        }
    }

    companion object {
        const val TAG = "TuneOptionsFragment"
    }
}
