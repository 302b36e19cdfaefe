/*
 * Shows a dialog for choosing a clip's duration and video quality, prefilled from a Clip and
 * SaveParams read from the fragment arguments. onCreateView inflates the layout, and onViewCreated
 * passes it to init, which sets up the spinners and the apply button. The spinner callbacks only
 * record positions in selectedDuration and selectedQuality. On apply, those positions are turned
 * back into a duration and a resolution and sent to the host activity through
 * ParamsChangedListener. When SaveParams is present, the quality spinner is hidden, and tapping
 * the size text opens StyleDimensionsDialogFragment instead.
 */
package com.ixlevia.posters.ui.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.Clip
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.utils.VideoQuality
import app.context.StudioLib as PhotoStudioLib

class ClipSettingsDialogFragment : DialogFragment() {

    private lateinit var clipDurationSpinner: AppCompatSpinner
    private lateinit var clipQualitySpinner: AppCompatSpinner
    private lateinit var frameBufferSpinner: AppCompatSpinner

    /**
     * Both fields hold positions in the string arrays, not actual values, and apply converts them
     * back.
     */
    var selectedDuration: Int = 0
    var selectedQuality: Int = 0

    /**
     * Assigned in init only when the host activity implements ParamsChangedListener, and apply
     * calls it, so it must be assigned before the apply click.
     */
    lateinit var paramsChangedListener: ParamsChangedListener

    interface ParamsChangedListener {
        fun onParamsChanged(duration: Int, quality: Int)
    }

    fun init(view: View) {
        val activity = activity
        if (activity is ParamsChangedListener) {
            paramsChangedListener = activity
        }

        val clip = Clip.getClip(arguments)
        val saveParams = SaveParams.getSaveParams(arguments)

        val durationsArray = resources.getStringArray(R.array.video_duration_array)
        // With no clip, the "10" entry is preselected; otherwise the entry whose text equals the
        // clip's duration, so a duration of 15 selects the "15" string.
        selectedDuration = if (clip == null) {
            durationsArray.indexOf("10")
        } else {
            durationsArray.indexOf(clip.duration.toString())
        }
        clipDurationSpinner = view.findViewById(R.id.durations_spinner)
        val durationAdapter = ArrayAdapter.createFromResource(
            requireContext(), R.array.video_duration_array, android.R.layout.simple_spinner_item
        )
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        clipDurationSpinner.adapter = durationAdapter
        clipDurationSpinner.setSelection(selectedDuration)
        clipDurationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedDuration = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        val qualityArray = resources.getStringArray(R.array.video_quality_array)
        selectedQuality = if (clip == null) {
            // The default comes from the remote config value VIDEO_QUALITY_V2, used as a
            // VideoQuality ordinal, whose resolution R is formatted as "Rp" to find the matching
            // array entry.
            qualityArray.indexOf("${VideoQuality.values()[PhotoStudioLib.getRemoteConfig().getInt("VIDEO_QUALITY_V2")].resolution}p")
        } else {
            qualityArray.indexOf("${clip.resolution}p")
        }
        clipQualitySpinner = view.findViewById(R.id.quality_spinner)
        // The quality spinner is set up for input only when no SaveParams were passed.
        if (saveParams == null) {
            val adapter = ArrayAdapter.createFromResource(
                requireContext(), R.array.video_quality_array, android.R.layout.simple_spinner_item
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            clipQualitySpinner.adapter = adapter
            clipQualitySpinner.setSelection(selectedQuality)
            clipQualitySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedQuality = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the spinner's space in the layout.
            clipQualitySpinner.visibility = View.INVISIBLE

            val tvSize = view.findViewById<AppCompatTextView>(R.id.tv_size)
            tvSize.text = String.format("%dx%d", saveParams.width, saveParams.height)
            tvSize.setOnClickListener {
                // This dialog is dismissed before the dimensions dialog is shown on the activity's
                // fragment manager, so the two are not stacked.
                dismiss()

                val settingsDialog = StyleDimensionsDialogFragment.newDimensionsInstance(
                    saveParams.width, saveParams.height, saveParams.dimensionId
                )
                settingsDialog.show(requireActivity().supportFragmentManager, StyleDimensionsDialogFragment.tag)
            }
        }

        view.findViewById<TextView>(R.id.apply).setOnClickListener {
            dismiss()
            val durationsArray = resources.getStringArray(R.array.video_duration_array)
            // selectedDuration indexes the same array the adapter shows, so the position of "10"
            // gives 10.
            val duration = durationsArray[selectedDuration].toInt()
            // The quality spinner's position is used directly as a VideoQuality ordinal, so
            // video_quality_array must list its entries in enum order.
            val quality = VideoQuality.values()[selectedQuality]
            paramsChangedListener.onParamsChanged(duration, quality.resolution)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Dims the content behind the dialog, lets the device lock while the screen is on, and
        // keeps the dialog window from taking input focus.
        dialog.window?.addFlags(
            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_advanced_clip_settings, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init(view)
    }
}
