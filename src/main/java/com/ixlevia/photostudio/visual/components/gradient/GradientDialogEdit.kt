/*
 * A full-screen dialog that either creates a gradient or edits an existing custom one, depending
 * on the id passed in its arguments. The angle can be set from a scroll bar, from preset buttons
 * or from typed text, and every change refreshes both the text field and the preview image. Colors
 * are read from the adapter held in viewModel.job, which is shared through the activity-scoped
 * view model. A listener on that adapter is only attached after closeEvents delivers action 4.
 * Saving sends the angle and colors to the view model, waits for resultData, posts a fragment
 * result and closes the dialog.
 */
package com.ixlevia.photostudio.visual.components.gradient

import app.dalrotec.list.SliderListAdapter.ChangeListener
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.add
import androidx.fragment.app.commit
import androidx.fragment.app.setFragmentResult
import app.context.StudioLib
import by.kirich1409.viewbindingdelegate.viewBinding
import com.ixlevia.posters.R
import ui.binding.EditorPanelBinding as GradientDialogEditBinding
import com.ixlevia.photostudio.utils.GradientManager
import com.ixlevia.photostudio.utils.extensions.FilteredLiveData
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.photostudio.visual.fragment.GradientColorsFragment
import gradient.ColorPosition
import gradient.GradientSpec
import gradient.GradientUtils
import app.listeners.ScrollBarTrackingListener
import app.listeners.ScrollBarValueListener

class GradientDialogEdit : DialogFragment(R.layout.gradient_dialog_edit) {
    companion object {
        const val ARG_GRADIENT_ID = "ARG_GRADIENT_ID"

        /**
         * The id travels in the arguments, and the other methods read it back with a default of
         * -1. An id of 0 or less, or one that GradientManager does not treat as custom, puts the
         * dialog in create mode.
         */
        fun show(fragmentManager: FragmentManager, gradientId: Int) {
            GradientDialogEdit().apply {
                arguments = Bundle().apply {
                    putInt(ARG_GRADIENT_ID, gradientId)
                }
            }.show(fragmentManager, GradientDialogEdit::class.simpleName)
        }
    }

    private val binding: GradientDialogEditBinding by viewBinding(GradientDialogEditBinding::bind)
    /**
     * The progress dialog is built once for each fragment instance and cannot be cancelled, so it
     * stays up until a save result arrives.
     */
    private val progressDialog = ProgressDialogFragment().apply { isCancelable = false }
    /**
     * The view model is scoped to the activity, so job, closeEvents and resultData are shared with
     * other fragments of that activity.
     */
    private val viewModel by activityViewModels<GradientDialogsViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupDialogWidth()
        setupToolbarAndTitle()
        setupAngleScrollbar()
        setupAngleButtons()
        setupAngleTextInput()
        setupCreateButton()
        addColorsFragment(savedInstanceState)
        addGradientActionObserver()
    }

    /**
     * Each color change with action 0 or 1 redraws the preview, and every other action code is
     * ignored.
     */
    private fun addColorsAdapterListener() {
        viewModel.job?.addListener(object : ChangeListener {
            override fun onChanged(colorAction: Int, colorNewPosition: Int) {
                //act on color change
                if (colorAction in 0..<2) {
                    updateGradientPreview()
                }
            }

            override fun onFinished() {}
        })
    }

    private fun addColorsFragment(savedInstanceState: Bundle?) {
        // After recreation, the child fragment manager restores the colors fragment by itself, so
        // adding it again here would create a second copy.
        if (savedInstanceState == null) {
            val gradientId = requireArguments().getInt(ARG_GRADIENT_ID, -1)
            val args = bundleOf(
                ARG_GRADIENT_ID to gradientId
            )

            childFragmentManager.commit {
                setReorderingAllowed(true)
                add<GradientColorsFragment>(R.id.colors_fragment_container, args = args)
            }
        }
    }

    private fun addGradientActionObserver() {
        // Events go through consume() before peekContent() reads them. The observer is tied to
        // viewLifecycleOwner, so it stops when the view is destroyed.
        FilteredLiveData(viewModel.closeEvents) {
            it.consume()
        }.observe(viewLifecycleOwner) { w1 ->
                val result = w1.peekContent()
                when (result.action) {
                    4 -> {
                        addColorsAdapterListener()
                    }
                }
        }
    }

    /**
     * This reads progress, not the shifted progressValue that the setters write, so it returns the
     * angle as the scroll bar reports it.
     */
    private fun getGradientAngle(): Float {
        return binding.scrollBar.progress.toFloat()
    }

    private fun setGradientAngleProgress(angle: Int): Boolean {
        // Angles outside 0 to 360 return false. That leaves the value unchanged and the keyboard
        // open when the angle was typed.
        if (angle < 0.0 || angle > 360.0) {
            return false
        }
        // Progress values are stored shifted by -360 degrees
        binding.scrollBar.run {
            setCustomValue(true)
            // For example, 90 becomes -270 and 0 becomes -360.
            progressValue = (angle - 360.0).toFloat()
            invalidate()
        }
        return true
    }

    private fun setGradientAngleProgress(angleString: String): Boolean {
        return try {
            // Text that is not an integer, such as "45.5" or an empty field, throws and yields
            // false. Negative integers parse but are rejected by the range check.
            val angle: Int = angleString.toInt()
            setGradientAngleProgress(angle)
        } catch (_: NumberFormatException) {
            false
        }
    }

    private fun setGradientPreview(imageView: ImageView, angle: Float, colors: Array<ColorPosition>) {
        // The colors are spread into the vararg parameter, and the drawable replaces the image
        // view's background.
        val drawable = GradientUtils.createGradientDrawable(angle.toDouble(), *colors)
        imageView.background = drawable
    }

    private fun setResult(action: Int, gradientId: Int) {
        // A listener must use these request and result keys to receive the action and gradient id
        // returned by the view model.
        setFragmentResult("REQUEST_KEY_GRADIENT_DIALOG", bundleOf(
                "RESULT_KEY_GRADIENT_ACTION" to action,
                "RESULT_KEY_GRADIENT_ID" to gradientId
            ))
    }

    private fun setupAngleButtons() {
        binding.run {
            val angleClickListener = View.OnClickListener { view ->
                val angle: Int = when (view.id) {
                    R.id.button_7 -> 45
                    R.id.button_8 -> 90
                    R.id.button_2 -> 135
                    R.id.button_3 -> 180
                    R.id.button_4 -> 225
                    R.id.button_5 -> 270
                    R.id.button_6 -> 315
                    else -> 0
                }
                setGradientAngleProgress(angle)
            }

            button1.setOnClickListener(angleClickListener)
            button7.setOnClickListener(angleClickListener)
            button8.setOnClickListener(angleClickListener)
            button2.setOnClickListener(angleClickListener)
            button3.setOnClickListener(angleClickListener)
            button4.setOnClickListener(angleClickListener)
            button5.setOnClickListener(angleClickListener)
            button6.setOnClickListener(angleClickListener)
        }
    }

    private fun setupAngleScrollbar() {
        binding.scrollBar.run {
            // All three listeners do the same two things: they copy the angle into the text field
            // and redraw the preview.
            setCustomScrollBarValueListener {
                updateInputEditTextGradientAngle()
                updateGradientPreview()
            }
            setCustomScrollBarListener(object : ScrollBarTrackingListener {
                override fun onStartTrackingTouch(scrollBar: CustomScrollBar?) {}

                override fun onStopTrackingTouch(scrollBar: CustomScrollBar?) {
                    updateInputEditTextGradientAngle()
                    updateGradientPreview()
                }
            })
            setOnProgressChangeListener(object : ScrollBarValueListener {
                // This starts at -50, so the first reported progress triggers an update unless it
                // equals -50. Later calls with an unchanged progress are skipped.
                private var lastProgress = -50

                override fun onValueChanged(scrollBar: CustomScrollBar?) {
                    scrollBar?.run {
                        progress.takeIf { it != lastProgress }?.let {
                            lastProgress = it
                            updateInputEditTextGradientAngle()
                            updateGradientPreview()
                        }
                    }
                }
            })

            setHintVisible(false)
            setDrawProgress(false)
            setMinValue(0)
            setRange(360, 360)
            setCustomValue(true)

            val gradientId = requireArguments().getInt(ARG_GRADIENT_ID, -1)
            // A stored negative angle is wrapped by adding 360 and then shifted by -360. So -90
            // becomes 270 and then -90f, and 45 becomes -315f. With no positive id, -360f is the 0
            // degree position.
            progressValue = gradientId.takeIf { it > 0 }?.let {
                val spec = viewModel.getTextureById(it).gradient
                val value = spec.defaultAngle
                ((if (value < 0) 360 + value else value) - 360).toFloat()
            } ?: -360f
        }
    }

    private fun setupAngleTextInput() {
        binding.inputField.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val input = binding.inputField
                val success = setGradientAngleProgress(input.text.toString())
                if (success) {
                    hideKeyboard(textView)
                }
                true
            } else {
                false
            }
        }
    }

    private fun hideKeyboard(view: View?) {
        view?.run {
            clearFocus()
            // Focus is cleared first, and the keyboard is then hidden through this view's window
            // token.
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    private fun setupCreateButton() {
        binding.actionButton.run {
            setOnClickListener {
                val colors = viewModel.job?.itemsArray
                // With fewer than two colors the click does nothing at all.
                if (colors != null && colors.size >= 2) {
                    progressDialog.show(this@GradientDialogEdit)
                    val gradientId = requireArguments().getInt(ARG_GRADIENT_ID, -1)
                    // This uses the same edit test as the title and the button label. A positive
                    // id that is not custom goes to addGradient, so a new gradient is made from
                    // it.
                    if (gradientId > 0 && GradientManager.isCustomId(gradientId)) {
                        viewModel.editGradient(gradientId, getGradientAngle(), colors, 1, 1, GradientSpec.REPEAT_MODE)
                    } else {
                        viewModel.addGradient(getGradientAngle(), colors, 1, 1, GradientSpec.REPEAT_MODE)
                    }

                    // The observer is attached after the request is sent. When a result arrives,
                    // it posts the fragment result and then closes the progress dialog and this
                    // dialog.
                    FilteredLiveData(viewModel.resultData) { it.consume() }.observe(viewLifecycleOwner) { w1 ->
                            val result = w1.peekContent()
                            setResult(result.action, result.gradientId)
                            progressDialog.dismiss()
                            dismiss()
                    }
                }
            }
            val gradientId = requireArguments().getInt(ARG_GRADIENT_ID, -1)
            // The label follows the same id test as the save branch, so it shows save only when
            // the click will edit.
            text = if (gradientId > 0 && GradientManager.isCustomId(gradientId)) {
                resources.getString(R.string.save)
            } else {
                resources.getString(R.string.create)
            }
        }
    }

    private fun setupDialogWidth() {
        dialog?.window?.run {
            // Both width and height are set to fill the parent. This runs in onViewCreated, when
            // the dialog window already exists.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    private fun setupToolbarAndTitle() {
        binding.toolbar.run {
            val gradientId = requireArguments().getInt(ARG_GRADIENT_ID, -1)
            title = if (gradientId > 0 && GradientManager.isCustomId(gradientId)) {
                // The title strings come from the application context's resources, not from this
                // fragment's context.
                StudioLib.getAppContext().resources.getString(R.string.gradient_editing)
            } else {
                StudioLib.getAppContext().resources.getString(R.string.new_gradient)
            }
            setNavigationOnClickListener { dismiss() }
        }
    }

    private fun updateGradientPreview() {
        // Until an adapter exists, the preview is left as it is. Zero colors give a transparent
        // preview, one color gives a solid fill, and two or more give a gradient.
        val adapter = viewModel.job ?: return
        val colors = adapter.itemsArray
        when (colors.size) {
            0 -> binding.imageView.setBackgroundColor(Color.TRANSPARENT)
            1 -> binding.imageView.setBackgroundColor(colors[0].color)
            else -> {
                setGradientPreview(binding.imageView, getGradientAngle(), colors)
            }
        }
    }

    private fun updateInputEditTextGradientAngle() {
        // The angle is truncated, not rounded, so 89.7 is shown as "89".
        binding.inputField.setText(getGradientAngle().toInt().toString())
    }

}
