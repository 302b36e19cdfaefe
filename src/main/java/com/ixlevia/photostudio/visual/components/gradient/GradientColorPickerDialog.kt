/*
 * A dialog that lets the user pick a color for a gradient, in add or edit mode, and hands the
 * choice back to the parent fragment manager as a fragment result holding an action code and a
 * color. show() puts the mode and the starting color into the arguments. onViewCreated reads the
 * screen size, builds a PaletteController sized from it, and wires the buttons and the back key.
 * Palette taps update selectedNewColor. The add and edit callbacks open a picker in the bottom
 * bar, and hidePalette restores the idle layout. OK, Cancel and Back first close an open picker;
 * only when none is shown do they post a result or dismiss.
 */
package com.ixlevia.photostudio.visual.components.gradient

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import viewutil.viewBinding

import com.ixlevia.posters.R
import ui.binding.BottomBarBinding as GradientColorPickerDialogBinding
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.photostudio.visual.components.PaletteController

import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener

import app.context.StudioLib

class GradientColorPickerDialog : DialogFragment(R.layout.gradient_color_picker_dialog), ColorActionHandler, ColorEditListener,
    ColorSelectionListener {

    private val binding by viewBinding { GradientColorPickerDialogBinding.bind(it) }

    /**
     * Rows of swatches used to size the picker height: 4 on a tablet in landscape, otherwise 3.
     */
    private val miniaturesRowCount = if (StudioLib.isTabletLandscape()) 4 else 3

    /**
     * Holds width and height in pixels, in that order; it must be filled by setupWidthAndHeight
     * before getColorPickerParams reads it, or the lateinit access throws.
     */
    private lateinit var dimensionSizes: IntArray
    private lateinit var colorPickerComponent: PaletteController
    /**
     * The color returned on OK; it is replaced during setup and on every palette tap.
     */
    private var selectedNewColor = ColorPickerView.MAIN_PALETTE_COLORS[0]

    companion object {
        const val REQUEST_KEY_COLOR_PICKER_DIALOG = "REQUEST_KEY_COLOR_PICKER_DIALOG"
        const val RESULT_KEY_COLOR = "RESULT_KEY_COLOR"
        const val RESULT_KEY_COLOR_ACTION = "RESULT_KEY_COLOR_ACTION"
        const val ACTION_COLOR_ADDED = 0
        const val ACTION_COLOR_CHANGED = 1
        private const val ARG_COLOR_PICKER_MODE = "ARG_COLOR_PICKER_MODE"
        const val MODE_ADD = 0
        const val MODE_EDIT = 1
        private const val ARG_SELECTED_COLOR = "ARG_SELECTED_COLOR"

        /**
         * Passing -1 as selectedColor makes setup keep the first main palette color.
         */
        fun show(fragmentManager: FragmentManager, mode: Int, selectedColor: Int) =
            GradientColorPickerDialog().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLOR_PICKER_MODE, mode)
                    putInt(ARG_SELECTED_COLOR, selectedColor)
                }
            }.show(fragmentManager, GradientColorPickerDialog::class.simpleName)
    }

    override fun colorSelected(color: Int) {
        selectedNewColor = color
    }

    override fun onAddColor() {
        addEditColor(true, 0, 0)
    }

    override fun onEditColor(color: Int, colorStrip: Int) {
        addEditColor(false, color, colorStrip)
    }

    /**
     * Add mode calls confirmColor, while edit mode opens the picker on the given color and strip;
     * the visibility swaps mirror those in hidePalette.
     */
    private fun addEditColor(add: Boolean, color: Int, colorStrip: Int) = with(binding) {
        bottomBar.visibility = View.VISIBLE
        colorPickerComponent.colorPalette.selectedColor = selectedNewColor
        if (add) {
            colorPickerComponent.confirmColor(bottomBar)
        } else {
            colorPickerComponent.showPicker(bottomBar, color, colorStrip)
        }
        imageView.visibility = View.INVISIBLE
        firstButton.visibility = View.VISIBLE
    }

    override fun onTouchApplyColor() {
    }

    /**
     * Применяет выбранный цвет из палитры, если она отображена.
     * @return true, если цвет успешно применен и палитра закрыта, false, если палитра не отображается
     */
    private fun applyPaletteColor(): Boolean {
        return if (colorPickerComponent.isPickerVisible) {
            colorPickerComponent.updateFromPicker()
            hidePalette()
            true
        } else {
            false
        }
    }

    private fun setupOnKeyListener() {
        // Only the key-up of Back is handled, so one press acts once, and returning true stops the
        // dialog's default cancel; with no picker open the dialog is dismissed without posting a
        // result.
        dialog?.setOnKeyListener { dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (colorPickerComponent.isPickerVisible) {
                    hidePalette()
                } else {
                    dialogInterface.dismiss()
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Order matters: the screen sizes must exist before setupColorPickerComponent computes its
     * layout params.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWidthAndHeight()
        setupTitleAndBottomBar()
        setupColorPickerComponent()
        setupButtons()
        setupOnKeyListener()
    }


    private fun getColorPickerParams(): RelativeLayout.LayoutParams {
        val bottomBarHeight = StudioLib.getBottomBarHeight()
        // The index picks the shorter screen side: height in landscape and width in portrait. For
        // example, a 1080x2340 portrait screen with a 120px bar gives a width of 1080 - 60 = 1020.
        val portPortrait = if (StudioLib.isLandscape()) 1 else 0

        val width = dimensionSizes[portPortrait] - bottomBarHeight / 2

        // A phone gets 3 * 120 = 360; a tablet in landscape gets (4 + 2) * 120 = 720.
        var height = miniaturesRowCount * bottomBarHeight
        if (StudioLib.isTablet()) {
            height += 2 * bottomBarHeight
        }

        // If the height is taller than the screen, it is capped to one bar less than the screen
        // height.
        if (height > dimensionSizes[1]) {
            height = dimensionSizes[1] - bottomBarHeight
        }

        return RelativeLayout.LayoutParams(width, height).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
    }

    private fun setupColorPickerComponent() {
        // Java constructor, positional: activity, lp, handler, root, hardcodedPalette, allowAlpha,
        // useAlpha, palette layout, initialTab, includeTransparent.
        colorPickerComponent = PaletteController(
            requireActivity(),
            getColorPickerParams(),
            this,
            binding.overlayLayout,
            IntArray(0),
            true,
            true,
            R.layout.color_palette,
            -1,
            false,
        )
        // This object receives both color-view callbacks and palette selections, which land in
        // colorSelected.
        colorPickerComponent.setColorViewListener(this)
        colorPickerComponent.colorPalette.addNoColorItem()
        colorPickerComponent.colorPalette.addColorListener(this)
        colorPickerComponent.setPaletteVisibility(true)

        // A missing argument reads as 0; -1 falls back to the current default color.
        val selectedColor = requireArguments().getInt(ARG_SELECTED_COLOR)
        colorPickerComponent.colorPalette.selectedColor = if (selectedColor == -1) selectedNewColor else selectedColor
        colorPickerComponent.clearSelection()

        // Keeps selectedNewColor in step with whatever the palette holds after setup.
        selectedNewColor = colorPickerComponent.colorPalette.selectedColor
    }

    private fun setupButtons() = with(binding) {
        imageView.setOnClickListener { onAddColor() }
        firstButton.setOnClickListener { hidePalette() }
        secondButton.setOnClickListener { cancel() }
        thirdButton.setOnClickListener { ok() }
    }

    private fun closeDialog() {
        dismiss()
        // Removes the no-color entry added during setup.
        colorPickerComponent.colorPalette.removeNoColorItem()
    }

    private fun hidePalette() {
        colorPickerComponent.hidePicker()
        with(binding) {
            bottomBar.removeAllViews()
            bottomBar.visibility = View.GONE
            firstButton.visibility = View.INVISIBLE
            imageView.visibility = View.VISIBLE
        }
    }

    private fun ok() {
        // When a picker is open, OK only applies its color and closes it; the result is sent on
        // the next OK.
        if (!applyPaletteColor()) {
            if (requireArguments().getInt(ARG_COLOR_PICKER_MODE) == MODE_ADD) {
                setResult(ACTION_COLOR_ADDED, selectedNewColor)
            } else {
                setResult(ACTION_COLOR_CHANGED, selectedNewColor)
            }
            closeDialog()
        }
    }

    private fun cancel() {
        if (colorPickerComponent.isPickerVisible) {
            hidePalette()
        } else closeDialog()
    }

    private fun setupWidthAndHeight() {
        val metrics = requireActivity().resources.displayMetrics
        dimensionSizes = intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    private fun setupTitleAndBottomBar() {
        binding.bottomBar.visibility = View.GONE
    }

    /**
     * Receivers listen on parentFragmentManager under REQUEST_KEY_COLOR_PICKER_DIALOG and read the
     * action (added or changed) and the color from the bundle.
     */
    private fun setResult(action: Int, selectedColor: Int) {
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY_COLOR_PICKER_DIALOG,
            bundleOf(
                RESULT_KEY_COLOR_ACTION to action,
                RESULT_KEY_COLOR to selectedColor
            )
        )
    }
}
