/*
 * Shows an options panel for a text list component and turns touches on it into calls to the host
 * activity's ViewProgressListener. newInstance packs the component's spacing, size, fonts,
 * alignment, case and decoration flags into a Bundle. onViewCreated reads that Bundle back to set
 * up the seek bars, number pickers, font previews and icons. Each numeric option has a seek bar
 * and a number picker that mirror each other, and each edit reaches the host as a start
 * (onViewAction), live changes (onViewProgressChanged) and an end (onViewProgress). updateUI later
 * refreshes the same controls from a live component, and applyConstraints picks one of four
 * ConstraintSets for the current list type.
 */
package com.ixlevia.posters.ui.fragment

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.LogFacade
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.layer.PosterTextLayer
import com.ixlevia.posters.ui.layer.TextListComponent
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.utils.TextSizeScale
import com.shawnlin.numberpicker.NumberPicker
import app.context.StudioLib
import app.binding.TextListOptionsBinding

/**
 * The fragment is its own click, seek bar and key listener. The binding must exist before
 * onViewCreated or updateUI touches any control.
 */
class TextListOptionsFragment : Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnKeyListener {

    /**
     * Set in onAttach only if the host activity implements ViewProgressListener, and cleared in
     * onDetach. Every callback uses ?., so events are dropped while it is null.
     */
    private var listener: ViewProgressListener? = null
    /**
     * Sample text for the font preview. It comes from the required argument in onViewCreated and
     * is replaced by each updateUI call.
     */
    private lateinit var textTemplate: String
    /**
     * Swaps the left and right alignment icons and forces the small layout in applyConstraints.
     */
    private var hasArabicSymbols: Boolean = false
    /**
     * Time in milliseconds of the last start the value-change listener reported outside touch
     * scrolling. It starts at 0, so the first such change always reports a start.
     */
    private var lastUpdateTime = 0L
    /**
     * Shared by the two picker listeners: the scroll listener writes it and the value-change
     * listener reads it. It is 1 during a touch scroll and 0 otherwise.
     */
    private var numberPickerScrollState = 0

    /**
     * Only states 1 and 0 are handled. Any other scroll state leaves numberPickerScrollState as it
     * was and reports nothing.
     */
    private val onNumberPickerScrollListener = NumberPicker.OnScrollListener { picker, scrollState ->
        if (picker == null) return@OnScrollListener

        // 1 - touch scrolling started, 0 - scrolling finished
        if (scrollState == 1) {
            // Set before the start is reported, so value changes during the drag skip both the
            // throttle and the per-change end report.
            numberPickerScrollState = 1
            listener?.onViewAction(picker.id)
        } else if (scrollState == 0) {
            numberPickerScrollState = 0
            // The final value of a drag is reported here, once.
            listener?.onViewProgress(picker.id, picker.value)
        }
    }

    /**
     * Outside touch scrolling, each change is reported as change and end, with a start unless one
     * was reported within PICKER_UPDATE_TIME; the seek bar follows every change. During touch
     * scrolling every change passes, and the end is reported once by the scroll listener.
     */
    private val onNumberPickerValueChangeListener = NumberPicker.OnValueChangeListener {
            picker, _, value ->
        // Outside of touch scrolling, value changes are throttled
        if (numberPickerScrollState != 1) {
            // Example with PICKER_UPDATE_TIME 400: with lastUpdateTime at 1000, a change at 1200
            // reports no start, and a change at 1500 reports one and moves lastUpdateTime to 1500.
            // The timestamp moves only when a start is actually reported.
            if (System.currentTimeMillis() - lastUpdateTime > PICKER_UPDATE_TIME) {
                listener?.onViewAction(picker.id)
                lastUpdateTime = System.currentTimeMillis()
            }
        }

        // Every value change is reported, whatever the scroll state.
        listener?.onViewProgressChanged(picker.id, value)

        // Copies the picker value onto its seek bar. A SeekBar progress set from code reaches
        // onProgressChanged with fromUser false, so the listener is not called a second time.
        when (picker.id) {
            R.id.lettersNumberPicker -> binding.lettersProgressBar.progress = value
            R.id.linesNumberPicker -> binding.linesProgressBar.progress = value
            // The text size picker and its bar are linked through setShiftedProgress with
            // MIN_TEXT_SIZE_SCALE_VALUE. The spacing values are copied as they are.
            R.id.textSizeNumberPicker -> binding.textSizeProgress.setShiftedProgress(value, MIN_TEXT_SIZE_SCALE_VALUE)
        }

        if (numberPickerScrollState != 1) {
            listener?.onViewProgress(picker.id, value)
        }
    }

    /**
     * Assigned in onCreateView. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: TextListOptionsBinding

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The root view takes focus and the key listener so that Back presses reach onKey while
        // the panel is shown.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)

        // requireArguments throws if no Bundle was set, and !! throws if the template is missing.
        // Build the fragment through newInstance.
        textTemplate = requireArguments().getString(ARG_TEXT_TEMPLATE)!!
        hasArabicSymbols = requireArguments().getBoolean(ARG_HAS_ARABIC)

        // Plain buttons go through onClick to the listener's onViewClick, and the host tells them
        // apart by the view.
        binding.changeTextList.setOnClickListener(this)
        binding.textListColor.setOnClickListener(this)
        binding.textListBorder.setOnClickListener(this)
        binding.textListFonts.setOnClickListener(this)
        binding.firstColumnFonts.setOnClickListener(this)
        binding.secondColumnFonts.setOnClickListener(this)
        binding.rotate.setOnClickListener(this)
        binding.alignHorizontal.setOnClickListener(this)
        binding.alignVertical.setOnClickListener(this)
        binding.textListChangeCase.setOnClickListener(this)
        binding.textListAlignment.setOnClickListener(this)
        // The three toggles flip isSelected before forwarding, so the host reads the new state
        // from the view.
        binding.textListWithUnderline.setOnClickListener {
            it.isSelected = !it.isSelected
            onClick(it)
        }
        binding.textListWithBorder.setOnClickListener {
            it.isSelected = !it.isSelected
            onClick(it)
        }
        binding.textListWithDots.setOnClickListener {
            it.isSelected = !it.isSelected
            onClick(it)
        }
        // Each option toggles between its seek bar and its number picker
        binding.textSize.setOnClickListener {
            // Example: if the bar is visible, isVisible is true, so the bar becomes gone and the
            // picker shows. The next click reverses this. onKey uses these same click handlers to
            // close a picker.
            val isVisible = binding.textSizeProgress.isVisible
            binding.textSizeProgress.isGone = isVisible
            binding.textSizeNumberPicker.isVisible = isVisible
        }
        binding.linesSpacing.setOnClickListener {
            val isVisible = binding.linesProgressBar.isVisible
            binding.linesProgressBar.isGone = isVisible
            binding.linesNumberPicker.isVisible = isVisible
        }
        binding.lettersSpacing.setOnClickListener {
            val isVisible = binding.lettersProgressBar.isVisible
            binding.lettersProgressBar.isGone = isVisible
            binding.lettersNumberPicker.isVisible = isVisible
        }

        // A missing text size defaults to 1F. The picker is then read back from the bar so the two
        // start out in agreement.
        val textSize = TextSizeScale.textSizeToScale(
            requireArguments().getFloat(ARG_TEXT_SIZE, 1F),
            MIN_TEXT_SIZE_SCALE_VALUE
        )
        binding.textSizeProgress.setShiftedProgress(textSize, MIN_TEXT_SIZE_SCALE_VALUE)
        binding.textSizeNumberPicker.value = binding.textSizeProgress.getShiftedProgress(
            MIN_TEXT_SIZE_SCALE_VALUE
        )
        // Listeners are attached after the starting values are set, so setting those values
        // reports nothing to the host.
        binding.textSizeProgress.setOnSeekBarChangeListener(this)
        binding.textSizeNumberPicker.setOnScrollListener(onNumberPickerScrollListener)
        binding.textSizeNumberPicker.setOnValueChangedListener(onNumberPickerValueChangeListener)

        // getFloat returns 0F if line spacing is missing. Letter spacing below defaults to 1F
        // instead.
        binding.linesProgressBar.progress =
            BaseTextComponent.sizeToSeek(requireArguments().getFloat(ARG_LINE_SPACING))
        binding.linesNumberPicker.value = binding.linesProgressBar.progress
        binding.linesProgressBar.setOnSeekBarChangeListener(this)
        binding.linesNumberPicker.setOnScrollListener(onNumberPickerScrollListener)
        binding.linesNumberPicker.setOnValueChangedListener(onNumberPickerValueChangeListener)

        binding.lettersProgressBar.progress =
            BaseTextComponent.scaleToSeek(requireArguments().getFloat(ARG_LETTER_SPACING, 1F))
        binding.lettersNumberPicker.value = binding.lettersProgressBar.progress
        binding.lettersProgressBar.setOnSeekBarChangeListener(this)
        binding.lettersNumberPicker.setOnScrollListener(onNumberPickerScrollListener)
        binding.lettersNumberPicker.setOnValueChangedListener(onNumberPickerValueChangeListener)

        // The decoration toggles default to unselected when their arguments are missing.
        binding.textListWithUnderline.isSelected = requireArguments().getBoolean(
            ARG_DRAW_UNDERLINE,
            false
        )
        binding.textListWithBorder.isSelected = requireArguments().getBoolean(
            ARG_DRAW_BORDER,
            false
        )
        binding.textListWithDots.isSelected = requireArguments().getBoolean(
            ARG_DRAW_DOTS,
            false
        )

        // getInt returns 0 if the font id is missing. An unknown id is logged through LogFacade
        // and replaced by the font looked up with FontCatalog.defaultLimit. The two column fonts
        // below use the same fallback.
        val fontId = requireArguments().getInt(ARG_FONT_ID)
        val font = StudioLib.getProjectConfig().getFontById(fontId) ?: run {
            LogFacade.logException(Exception("Font not found $fontId"))
            StudioLib.getProjectConfig().getFontById(FontCatalog.defaultLimit)
        }
        binding.textFontView.typeface = font.typeface
        // A transparent trailing character is appended to the template
        val charArrayText = SpannableString.valueOf("${textTemplate}_")
        // The span covers only the last index, from length - 1 to length, so the template keeps
        // its normal color.
        charArrayText.setSpan(ForegroundColorSpan(Color.TRANSPARENT), charArrayText.length - 1, charArrayText.length, 0)
        binding.textFontView.text = charArrayText

        // Column numbers are added to the label text the layout inflated. This happens only here,
        // and updateUI does not add them again.
        binding.firstColumnFontView.text = "${binding.firstColumnFontView.text} 1"
        binding.secondColumnFontView.text = "${binding.secondColumnFontView.text} 2"

        // isInvisible keeps the button's space in the layout while hidden. newInstance sets this
        // flag to true only when the first layer is a PosterTextLayer.
        binding.textListChangeCase.isInvisible = !requireArguments().getBoolean(ARG_TEXT_CASE_VISIBILITY)
        // The as? cast treats a missing or differently typed value as not a price list.
        val isPriceList = requireArguments().getSerializable(ARG_TEXT_LIST_TYPE) as? TextListType == TextListType.PRICE
        binding.textListFonts.isVisible = !isPriceList
        binding.firstColumnFonts.isVisible = isPriceList
        binding.secondColumnFonts.isVisible = isPriceList
        // Price lists show two per-column font buttons instead of the single font button.
        // newInstance writes the column font ids only for PRICE, so they are read only in this
        // branch.
        if (isPriceList) {
            val firstFontId = requireArguments().getInt(ARG_FIRST_COLUMN_FONT_ID)
            val firstFont = StudioLib.getProjectConfig().getFontById(firstFontId) ?: run {
                LogFacade.logException(Exception("Font not found $firstFontId"))
                StudioLib.getProjectConfig().getFontById(FontCatalog.defaultLimit)
            }
            binding.firstColumnFontView.typeface = firstFont.typeface

            val secondFontId = requireArguments().getInt(ARG_SECOND_COLUMN_FONT_ID)
            val secondFont = StudioLib.getProjectConfig().getFontById(secondFontId) ?: run {
                LogFacade.logException(Exception("Font not found $secondFontId"))
                StudioLib.getProjectConfig().getFontById(FontCatalog.defaultLimit)
            }
            binding.secondColumnFontView.typeface = secondFont.typeface
        }

        // An ordinal indexes values(), so an out-of-range value throws
        // ArrayIndexOutOfBoundsException. A missing argument gives 0, which is ALIGN_NORMAL. The
        // case ordinal below follows the same rule.
        val alignment = Layout.Alignment.values()[requireArguments().getInt(ARG_FONT_ALIGNMENT_ORDINAL)]
        updateAlignmentState(alignment)

        val caseState = BaseTextComponent.CaseState.values()[
            requireArguments().getInt(ARG_TEXT_CASE_ORDINAL)]
        updateCaseState(caseState)

        setupLayoutTransition()
        // Called last because it reads linesSpacingLayout's visibility, which is set by the
        // inflated layout.
        applyConstraints(isPriceList)
    }

    /**
     * Chooses among four layout resources. The full layout needs linesSpacingLayout visible and no
     * Arabic text, otherwise the small variant is used. Example: a price list with Arabic text
     * gets fragment_text_list_options_with_columns_small. Only the constraints cloned from that
     * resource are applied to binding.root.
     */
    private fun applyConstraints(isPriceList: Boolean) {
        val constraints = if (binding.linesSpacingLayout.visibility == View.VISIBLE && !hasArabicSymbols) {
            if (isPriceList) R.layout.fragment_text_list_options_with_columns
            else R.layout.fragment_text_list_options
        }
        else {
            if (isPriceList) R.layout.fragment_text_list_options_with_columns_small
            else R.layout.fragment_text_list_options_small
        }

        val constraintSet = ConstraintSet()
        constraintSet.clone(requireContext(), constraints)
        constraintSet.applyTo(binding.root)
    }

    private fun setupLayoutTransition() {
        // Reuses the root's existing transition or creates one. Appear and disappear animations
        // are turned off, so views shown or hidden by the toggles snap into place. The other
        // transition types stay as they were.
        val layoutTransition = binding.root.layoutTransition ?: LayoutTransition()
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING)
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING)
        binding.root.layoutTransition = layoutTransition
    }

    /**
     * Icons are mirrored for Arabic text: ALIGN_NORMAL shows the left icon for other text and the
     * right icon for Arabic, and any other alignment shows the reverse.
     */
    private fun updateAlignmentState(alignment: Layout.Alignment) {
        binding.textListAlignment.setImageResource(when (alignment) {
            Layout.Alignment.ALIGN_NORMAL -> if (hasArabicSymbols) R.drawable.ic_align_right else R.drawable.ic_align_left
            Layout.Alignment.ALIGN_CENTER -> R.drawable.ic_align_center
            else -> if (hasArabicSymbols) R.drawable.ic_align_left else R.drawable.ic_align_right
        })
    }

    private fun updateCaseState(caseState: BaseTextComponent.CaseState) {
        binding.textListChangeCase.setImageResource(when (caseState) {
            BaseTextComponent.CaseState.ALL_BIG -> R.drawable.ic_case_all_big
            BaseTextComponent.CaseState.ALL_SMALL -> R.drawable.ic_case_all_small
            BaseTextComponent.CaseState.FIRST_BIG -> R.drawable.ic_case_first_big
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToParent false. The returned root is the fragment's view.
        binding = TextListOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the interface, the panel still works but reports nothing.
        if (context is ViewProgressListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onClick(v: View) {
        listener?.onViewClick(v)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // A drag on a seek bar maps to the same start and end calls that the number pickers use.
        listener?.onViewAction(seekBar.id)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        listener?.onViewProgress(seekBar.id, seekBar.progress)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only the text size bar is converted through getShiftedProgress. Spacing bars report
        // their raw progress.
        val value =
            if (seekBar.id == R.id.textSizeProgress) seekBar.getShiftedProgress(MIN_TEXT_SIZE_SCALE_VALUE)
            else progress
        // Changes made from code, such as a picker driving its bar or updateUI setting values,
        // arrive with fromUser false. They are neither reported nor copied back to a picker.
        if (fromUser) {
            listener?.onViewProgressChanged(seekBar.id, value)
            when (seekBar.id) {
                R.id.lettersProgressBar -> binding.lettersNumberPicker.value = progress
                R.id.linesProgressBar -> binding.linesNumberPicker.value = progress
                R.id.textSizeProgress -> {
                    binding.textSizeNumberPicker.value = seekBar.getShiftedProgress(
                        MIN_TEXT_SIZE_SCALE_VALUE
                    )
                }
            }
        }
    }

    /**
     * Consumes only the release of Back. It closes one open picker per press, checking text size,
     * then letters, then lines. It returns false otherwise, so normal Back handling continues.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes an open number picker first
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            if (binding.textSizeNumberPicker.isVisible) {
                binding.textSize.callOnClick()
                return true
            }
            if (binding.lettersNumberPicker.isVisible) {
                binding.lettersSpacing.callOnClick()
                return true
            }
            if (binding.linesNumberPicker.isVisible) {
                binding.linesSpacing.callOnClick()
                return true
            }
        }
        return false
    }

    companion object {
        const val TAG = "TextListOptionsFragment"

        private const val ARG_LETTER_SPACING = "ARG_LETTER_SPACING"
        private const val ARG_LINE_SPACING = "ARG_LINE_SPACING"
        private const val ARG_TEXT_SIZE = "ARG_TEXT_SIZE"
        private const val ARG_FONT_ID = "ARG_FONT_ID"
        private const val ARG_FIRST_COLUMN_FONT_ID = "ARG_FIRST_COLUMN_FONT_ID"
        private const val ARG_SECOND_COLUMN_FONT_ID = "ARG_SECOND_COLUMN_FONT_ID"
        private const val ARG_FONT_ALIGNMENT_ORDINAL = "ARG_FONT_ALIGNMENT_ORDINAL"
        private const val ARG_TEXT_CASE_ORDINAL = "ARG_TEXT_CASE_ORDINAL"
        private const val ARG_DRAW_UNDERLINE = "ARG_DRAW_UNDERLINE"
        private const val ARG_DRAW_BORDER = "ARG_DRAW_BORDER"
        private const val ARG_DRAW_DOTS = "ARG_DRAW_DOTS"
        private const val ARG_TEXT_TEMPLATE = "ARG_TEXT_TEMPLATE"
        private const val ARG_TEXT_CASE_VISIBILITY = "ARG_TEXT_CASE_VISIBILITY"
        private const val ARG_HAS_ARABIC = "ARG_HAS_ARABIC"
        private const val ARG_TEXT_LIST_TYPE = "ARG_TEXT_LIST_TYPE"
        /**
         * Passed both to TextSizeScale.textSizeToScale and to the shifted-progress calls, so every
         * conversion uses the same value.
         */
        const val MIN_TEXT_SIZE_SCALE_VALUE = 20

        /**
         * Minimum gap in milliseconds between start reports from picker value changes outside
         * touch scrolling.
         */
        const val PICKER_UPDATE_TIME = 400L

        @JvmStatic
        fun newInstance(component: TextListComponent): TextListOptionsFragment {
            val fragment = TextListOptionsFragment()
            val layer1 = component.getFirstComponent()
            fragment.arguments = Bundle().apply {
                putFloat(ARG_LETTER_SPACING, layer1.letterSpacing)
                putFloat(ARG_LINE_SPACING, layer1.lineSpacing)
                putFloat(ARG_TEXT_SIZE, layer1.letterScale)
                putInt(ARG_FONT_ID, layer1.backgroundColor)
                putInt(ARG_FONT_ALIGNMENT_ORDINAL, layer1.alignment.ordinal)
                putInt(ARG_TEXT_CASE_ORDINAL, component.caseState.ordinal)
                putBoolean(ARG_HAS_ARABIC, layer1.isArabic)
                putString(ARG_TEXT_TEMPLATE, layer1.sampleText)
                putBoolean(ARG_TEXT_CASE_VISIBILITY, layer1 is PosterTextLayer)
                putSerializable(ARG_TEXT_LIST_TYPE, component.listType)
                if (component.listType == TextListType.PRICE) {
                    putInt(ARG_FIRST_COLUMN_FONT_ID, component.componentGroups.values.first()[0].backgroundColor)
                    putInt(ARG_SECOND_COLUMN_FONT_ID, component.componentGroups.values.last()[0].backgroundColor)
                }
                putBoolean(ARG_DRAW_UNDERLINE, component.isShowingUnderlines())
                putBoolean(ARG_DRAW_BORDER, component.isShowingHighlights())
                putBoolean(ARG_DRAW_DOTS, component.isTwoColumns())
            }
            return fragment
        }
    }

    /**
     * Posts to the UI thread, so it may be called from other threads. requireActivity throws if
     * the fragment is detached, and the view must have been created. The arguments Bundle is not
     * updated.
     */
    fun updateUI(component: TextListComponent) {
        requireActivity().runOnUiThread {
            val layer = component.getFirstComponent()
            val maxValue = component.getMaxValue()
            hasArabicSymbols = layer.isArabic
            textTemplate = layer.sampleText
            // Rebuilds the preview with the same transparent trailing character as onViewCreated.
            val charArrayText = SpannableString.valueOf("${textTemplate}_")
            charArrayText.setSpan(ForegroundColorSpan(Color.TRANSPARENT), charArrayText.length - 1, charArrayText.length, 0)
            binding.textFontView.text = charArrayText
            // The listeners are already attached, but progress set from code arrives with fromUser
            // false, so this refresh reports nothing to the host.
            binding.lettersProgressBar.progress = BaseTextComponent.scaleToSeek(layer.letterSpacing)
            binding.lettersNumberPicker.value = binding.lettersProgressBar.progress
            binding.linesProgressBar.progress = BaseTextComponent.sizeToSeek(layer.lineSpacing)
            binding.linesNumberPicker.value = binding.linesProgressBar.progress
            val textSize = TextSizeScale.textSizeToScale(
                layer.letterScale,
                MIN_TEXT_SIZE_SCALE_VALUE
            )
            binding.textSizeProgress.setShiftedProgress(textSize, MIN_TEXT_SIZE_SCALE_VALUE)
            binding.textSizeNumberPicker.value = binding.textSizeProgress.getShiftedProgress(
                MIN_TEXT_SIZE_SCALE_VALUE
            )
            // Takes the typeface straight from the layer instead of looking up a font id.
            binding.textFontView.typeface = layer.typeface2
            // Applies the same rule as newInstance: the case button shows only for a
            // PosterTextLayer.
            binding.textListChangeCase.isInvisible = layer !is PosterTextLayer
            binding.textListWithUnderline.isSelected = component.isShowingUnderlines()
            binding.textListWithBorder.isSelected = component.isShowingHighlights()
            binding.textListWithDots.isSelected = component.isTwoColumns()
            val isPriceList = component.isPriceList()
            binding.textListFonts.isVisible = !isPriceList
            binding.firstColumnFonts.isVisible = isPriceList
            binding.secondColumnFonts.isVisible = isPriceList
            if (isPriceList) {
                // Column font ids come from the component here, and an unknown id falls back as in
                // onViewCreated.
                val firstFontId = component.getColumnValue()
                val firstFont = StudioLib.getProjectConfig().getFontById(firstFontId) ?: run {
                    LogFacade.logException(Exception("Font not found $firstFontId"))
                    StudioLib.getProjectConfig().getFontById(FontCatalog.defaultLimit)
                }
                binding.firstColumnFontView.typeface = firstFont.typeface
                val secondFontId = component.getSecondColumnValue()
                val secondFont = StudioLib.getProjectConfig().getFontById(secondFontId) ?: run {
                    LogFacade.logException(Exception("Font not found $secondFontId"))
                    StudioLib.getProjectConfig().getFontById(FontCatalog.defaultLimit)
                }
                binding.secondColumnFontView.typeface = secondFont.typeface
            }
            updateAlignmentState(layer.alignment)
            updateCaseState(component.caseState)
            // Reapplied because the list type or the Arabic flag may have changed since the last
            // layout.
            applyConstraints(isPriceList)
        }
    }
}
