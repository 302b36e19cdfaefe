/*
 * Shows the text-styling controls for one selected text component and passes every user edit to
 * the host activity as a ViewProgressListener. newInstance stores the component's values in
 * arguments, onCreate reads them into fields, and onCreateView binds the views and seeds them.
 * Text size, line spacing and letter spacing each have a seek bar and a number picker that mirror
 * each other, and a button switches which one is shown. Each edit is reported as an action start
 * (onViewAction), live changes (onViewProgressChanged) and a commit (onViewProgress), keyed by
 * view id. updateUI reloads the controls for another component, and a one-time help intro is
 * queued through the activity-scoped EditorHelpViewModel when the "HELP_TEXT" remote flag is on.
 */
package com.ixlevia.posters.ui.fragment

import android.animation.LayoutTransition
import android.app.Activity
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
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView

import app.context.StudioLib
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.awaitLaidOut
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.view.StylePageLayout
import com.ixlevia.posters.utils.TextSizeScale
import com.ixlevia.posters.viewmodel.EditorHelp
import com.ixlevia.posters.viewmodel.EditorHelpViewModel
import com.shawnlin.numberpicker.NumberPicker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import logging.Logger
import intro.IntroListener

import java.util.UUID

/**
 * The fragment is the listener for clicks, seek bars and keys, so all these views share one
 * handler each and the host tells sources apart by view id.
 */
class TextOptionsFragment : Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnKeyListener {
    /**
     * Required: onCreate reads it from arguments and updateUI replaces it; onCreateView reads it
     * to fill fontView.
     */
    lateinit var textTemplate: String
    lateinit var fontView: TextView
    lateinit var textSizeProgress: AppCompatSeekBar
    lateinit var linesProgress: AppCompatSeekBar
    lateinit var lettersProgress: AppCompatSeekBar
    lateinit var textSizeNumberPicker: NumberPicker
    lateinit var linesNumberPicker: NumberPicker
    lateinit var lettersNumberPicker: NumberPicker
    lateinit var alignmentView: AppCompatImageView
    /**
     * Holds the line-spacing controls and is shown only while isAlignmentViewVisible is true.
     */
    lateinit var linesLayout: View

    /**
     * root is the inflated fragment view and gets whole-layout ConstraintSets; rootLayout is the
     * nested layout with id rootLayout that updateAvailableOptions edits for hasArabicSymbols.
     */
    private lateinit var root: ConstraintLayout
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var caseView: AppCompatImageView
    private lateinit var textSizeButton: AppCompatImageView
    private lateinit var textLinesButton: AppCompatImageView
    private lateinit var textLettersButton: AppCompatImageView
    /**
     * Assigned only once showHelp has run, which is why onKey checks isInitialized first.
     */
    private lateinit var materialIntroView: MaterialIntroView
    /**
     * Set only when the context implements ViewProgressListener and cleared in onDetach; every
     * report uses ?. so nothing is sent without a host.
     */
    private var listener: ViewProgressListener? = null
    private var layersCountChangeListener: StylePageLayout.HelpListener? = null
    /**
     * Time of the last action start sent by the picker value-change listener outside a touch
     * scroll; it throttles those starts.
     */
    private var lastUpdateTime: Long = 0
    /**
     * True when the component's layout width is above 1; it drives the alignment view, the
     * line-spacing layout, the layout chosen in applyConstraints and the help targets.
     */
    var isAlignmentViewVisible = true
    /**
     * One-shot flag: onResume clears it and the matching argument after opening the keyboard, so a
     * recreated fragment does not open it again.
     */
    private var showKeyboardOnSelection = false
    /**
     * Defaults to 1f when the argument is missing; the two floats below fall back to Bundle's 0f.
     */
    private var letterSpacing = 1f
    private var lineSpacingMultiplier = 1f
    private var textSize = 1f
    /**
     * Stays -1 until arguments are read; an id the project config doesn't know falls back to the
     * default font.
     */
    private var fontId = -1
    var hasArabicSymbols = false
    /**
     * Both ordinals index enum values() arrays in onCreateView, so they must come from the same
     * enums' ordinal as written in newInstance.
     */
    private var alignmentOrdinal = 0
    private var caseStateOrdinal = 0

    /**
     * Last scroll state stored by any of the three pickers, shared by all of them; the
     * value-change listener reads it to choose between throttled start plus commit and live change
     * only.
     */
    private var numberPickerScrollState = 0

    /**
     * Scoped to the activity, so the help queue and its debounced stream are shared with whatever
     * else uses this view model in the activity.
     */
    private val helpViewModel: EditorHelpViewModel by activityViewModels()

    /**
     * Reuses the root's transition or makes one, and turns off appear and disappear animations so
     * showing or hiding a bar or picker is instant while the default change animations of siblings
     * remain.
     */
    private fun setupLayoutTransition() {
        (root.layoutTransition ?: LayoutTransition()).apply {
            disableTransitionType(LayoutTransition.APPEARING)
            disableTransitionType(LayoutTransition.DISAPPEARING)
        }.let { root.layoutTransition = it }
    }

    /**
     * The Activity overload picks up StylePageLayout.HelpListener and the Context overload picks
     * up ViewProgressListener; a host can provide both.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (activity is StylePageLayout.HelpListener) {
            layersCountChangeListener = activity
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ViewProgressListener) {
            listener = context
        }
    }

    /**
     * Forwards the clicked view itself; the host acts on its id.
     */
    override fun onClick(view: View) {
        listener?.onViewClick(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the fields keep their defaults but textTemplate stays uninitialized
        // and onCreateView fails reading it, so the fragment should be built with newInstance.
        arguments?.let { arg ->
            isAlignmentViewVisible = arg.getBoolean(ARG_ALIGNMENT_VIEW_VISIBLE)
            letterSpacing = arg.getFloat(ARG_LETTER_SPACING, 1f)
            lineSpacingMultiplier = arg.getFloat(ARG_LINE_SPACING)
            textSize = arg.getFloat(ARG_TEXT_SIZE)
            fontId = arg.getInt(ARG_FONT_ID)
            alignmentOrdinal = arg.getInt(ARG_FONT_ALIGNMENT_ORDINAL)
            caseStateOrdinal = arg.getInt(ARG_TEXT_CASE_ORDINAL)
            hasArabicSymbols = arg.getBoolean(ARG_HAS_ARABIC)
            // Throws if the template argument is missing.
            textTemplate = arg.getString(ARG_TEXT_TEMPLATE)!!
            // Read again on recreation; onResume writes false back into the arguments after it has
            // acted on it.
            showKeyboardOnSelection = arg.getBoolean(ARG_SHOW_KEYBOARD_ON_SELECTION, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view =
            inflater.inflate(R.layout.fragment_text_options, container, /* attachToRoot = */ false).also {
                // The root must be focusable and focused to receive the back key in onKey.
                it.isFocusableInTouchMode = true
                it.requestFocus()
                it.setOnKeyListener(this)
            }
            
        // The layout's root must be a ConstraintLayout, as applyConstraints applies ConstraintSets
        // to it.
        root = view as ConstraintLayout
        with (root) {
            findViewById<View>(R.id.keyboard).setOnClickListener(this@TextOptionsFragment)
            findViewById<View>(R.id.text_color).setOnClickListener(this@TextOptionsFragment)
            findViewById<View>(R.id.text_border).setOnClickListener(this@TextOptionsFragment)
            findViewById<View>(R.id.text_fonts).setOnClickListener(this@TextOptionsFragment)
            findViewById<View>(R.id.rotate).setOnClickListener(this@TextOptionsFragment)
            findViewById<View>(R.id.align_horizontal).setOnClickListener(this@TextOptionsFragment)
            findViewById<View>(R.id.align_vertical).setOnClickListener(this@TextOptionsFragment)
            findViewById<View>(R.id.text_background).setOnClickListener(this@TextOptionsFragment)
            findViewById<View>(R.id.text_shadow).setOnClickListener(this@TextOptionsFragment)
            findViewById<View>(R.id.text_options_shift_menu).setOnClickListener(this@TextOptionsFragment)
        }
        textSizeButton = root.findViewById(R.id.text_size)
        textLinesButton = root.findViewById(R.id.lines_spacing)
        textLettersButton = root.findViewById(R.id.letters_spacing)

        // Swaps the pair: if the bar is visible it hides it and shows the picker, otherwise the
        // picker is hidden and the bar comes back.
        textSizeButton.setOnClickListener {
            val isVisible = textSizeProgress.isVisible
            textSizeProgress.isGone = isVisible
            textSizeNumberPicker.isVisible = isVisible
        }

        textLinesButton.setOnClickListener {
            val isVisible = linesProgress.isVisible
            linesProgress.isGone = isVisible
            linesNumberPicker.isVisible = isVisible
        }

        textLettersButton.setOnClickListener {
            val isVisible = lettersProgress.isVisible
            lettersProgress.isGone = isVisible
            lettersNumberPicker.isVisible = isVisible
        }

        fontView = root.findViewById(R.id.text_font_view)
        alignmentView = root.findViewById(R.id.text_alignment)
        caseView = root.findViewById(R.id.text_change_case)
        linesLayout = root.findViewById(R.id.lines_spacing_layout)
        linesProgress = root.findViewById(R.id.lines_progress_bar)
        lettersProgress = root.findViewById(R.id.letters_progress_bar)
        textSizeProgress = root.findViewById(R.id.text_size_progress_bar)
        textSizeNumberPicker = root.findViewById(R.id.text_size_number_picker)
        linesNumberPicker = root.findViewById(R.id.lines_number_picker)
        lettersNumberPicker = root.findViewById(R.id.letters_number_picker)
        rootLayout = root.findViewById(R.id.rootLayout)
        with (alignmentView) {
            setOnClickListener(this@TextOptionsFragment)
            isVisible = isAlignmentViewVisible
        }
        caseView.setOnClickListener(this@TextOptionsFragment)

        // The bar and picker are seeded before their listeners are attached, so the starting
        // values send nothing to the host.
        with (linesProgress) {
            progress = BaseTextComponent.sizeToSeek(lineSpacingMultiplier)
            linesNumberPicker.value = progress
            setOnSeekBarChangeListener(this@TextOptionsFragment)
        }
        linesLayout.isVisible = isAlignmentViewVisible
        linesNumberPicker.setOnScrollListener(onNumberPickerScrollListener)
        linesNumberPicker.setOnValueChangedListener(onNumberPickerValueChangeListener)
        // The size bar is set and read through the shifted progress helpers with
        // TextSizeScale.minScaleValue, and its picker holds that shifted value, not the raw bar
        // progress.
        val scale = TextSizeScale.textSizeToScale(textSize)
        textSizeProgress.setShiftedProgress(scale, TextSizeScale.minScaleValue)
        textSizeNumberPicker.value = textSizeProgress.getShiftedProgress(TextSizeScale.minScaleValue)
        textSizeProgress.setOnSeekBarChangeListener(this@TextOptionsFragment)
        textSizeNumberPicker.setOnScrollListener(onNumberPickerScrollListener)
        textSizeNumberPicker.setOnValueChangedListener(onNumberPickerValueChangeListener)

        // An unknown fontId is logged as an exception and the project's default font is used.
        val font = StudioLib.getProjectConfig().getFontById(fontId).also { customFont ->
            if (customFont == null) {
                Logger.e(Exception("Font not found $fontId"))
            }
        } ?: StudioLib.getProjectConfig().getDefaultFont()
        with (fontView) {
            typeface = font.typeface
            // A transparent trailing character keeps the template's last glyph from being clipped
            val spannableString = SpannableString.valueOf("${textTemplate}_")
            spannableString.setSpan(
                ForegroundColorSpan(Color.TRANSPARENT),
                spannableString.length - 1,
                spannableString.length,
                0
            )
            text = spannableString
        }

        // Maps the stored ordinals back to enums to set the alignment and case icons.
        updateAlignmentState(Layout.Alignment.values()[alignmentOrdinal])
        updateCaseState(BaseTextComponent.CaseState.values()[caseStateOrdinal])
        // applyConstraints also calls updateAvailableOptions, which is where the letter-spacing
        // controls get seeded and wired.
        setupLayoutTransition()
        applyConstraints()

        // Runs after the view exists because the help observer is bound to viewLifecycleOwner.
        observeHelp()

        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * On back key release, closes the innermost open thing first: the help intro, then a visible
     * picker in the order letters, lines, size, using its button to switch back to the bar.
     * Returns false otherwise, so back is handled elsewhere.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            if (::materialIntroView.isInitialized && materialIntroView.visibility == View.VISIBLE) {
                materialIntroView.dismiss()
                return true
            }
            if (lettersNumberPicker.isVisible) {
                textLettersButton.callOnClick()
                return true
            }
            if (linesNumberPicker.isVisible) {
                textLinesButton.callOnClick()
                return true
            }
            if (textSizeNumberPicker.isVisible) {
                textSizeButton.callOnClick()
                return true
            }
        }
        return false
    }

    /**
     * The size bar reports its shifted progress and the others report raw progress. Only user
     * moves are forwarded and mirrored, so the programmatic sets in onCreateView, updateUI and the
     * picker listener send nothing from here.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val verifiedProgress = if (seekBar.id == R.id.text_size_progress_bar) {
            seekBar.getShiftedProgress(TextSizeScale.minScaleValue)
        } else {
            progress
        }
        if (fromUser) {
            listener?.onViewProgressChanged(seekBar.id, verifiedProgress)
            when (seekBar.id) {
                R.id.letters_progress_bar -> lettersNumberPicker.value = progress
                R.id.lines_progress_bar -> linesNumberPicker.value = progress
                R.id.text_size_progress_bar -> textSizeNumberPicker.value = seekBar.getShiftedProgress(TextSizeScale.minScaleValue)
            }
        }
    }

    /**
     * With the keyboard flag, waits for layout plus KEYBOARD_SHOW_TIME and then clicks the
     * keyboard button, which reaches the host through onClick; otherwise it queues the help if the
     * flag is still on.
     */
    override fun onResume() {
        super.onResume()

        if (showKeyboardOnSelection) {
            viewLifecycleOwner.lifecycleScope.launch {
                view?.awaitLaidOut()
                delay(KEYBOARD_SHOW_TIME)
                showKeyboardOnSelection = false
                requireArguments().putBoolean(ARG_SHOW_KEYBOARD_ON_SELECTION, false)
                view?.findViewById<View?>(R.id.keyboard)?.callOnClick()
            }
        } else if (StudioLib.getRemoteConfig().isEnabled("HELP_TEXT")) {
            helpViewModel.enqueueHelp(EditorHelp("HELP_TEXT", TAG))
        }
    }

    /**
     * Start of a seek drag: the host gets an action start for that bar.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        listener?.onViewAction(seekBar.id)
    }

    /**
     * End of a seek drag commits the final value, read the same way as in onProgressChanged.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val verifiedProgress = if (seekBar.id == R.id.text_size_progress_bar) {
            seekBar.getShiftedProgress(TextSizeScale.minScaleValue)
        } else {
            seekBar.progress
        }
        listener?.onViewProgress(seekBar.id, verifiedProgress)
    }

    /**
     * Returns null when there is no view; otherwise it reloads every control from the component on
     * the main thread within the view's lifecycle. Here the keyboard is opened at once with no
     * delay, unlike onResume.
     */
    fun updateUI(textComponent: BaseTextComponent<*>, showKeyboardOnSelection: Boolean = false) = view?.let {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val layoutWidth = textComponent.getLayoutWidth()

            hasArabicSymbols = textComponent.isArabic
            textTemplate = textComponent.sampleText
            val spannableString = SpannableString.valueOf("${textTemplate}_")
            spannableString.setSpan(
                ForegroundColorSpan(Color.TRANSPARENT),
                spannableString.length - 1,
                spannableString.length,
                0
            )
            fontView.text = spannableString
            // Example: a layout width of 1 hides the alignment view and line spacing and makes
            // applyConstraints pick the small layout.
            isAlignmentViewVisible = layoutWidth > 1
            alignmentView.isVisible = isAlignmentViewVisible
            linesLayout.isVisible = isAlignmentViewVisible
            // Letter spacing maps with scaleToSeek, and line spacing below maps with sizeToSeek.
            lettersProgress.progress = BaseTextComponent.scaleToSeek(textComponent.letterSpacing)
            lettersNumberPicker.value = lettersProgress.progress
            val scale = TextSizeScale.textSizeToScale(textComponent.letterScale)
            textSizeProgress.setShiftedProgress(scale, TextSizeScale.minScaleValue)
            textSizeNumberPicker.value = textSizeProgress.getShiftedProgress(TextSizeScale.minScaleValue)
            linesProgress.progress = BaseTextComponent.sizeToSeek(textComponent.lineSpacing)
            linesNumberPicker.value = linesProgress.progress
            fontView.typeface = textComponent.typeface2
            updateAlignmentState(textComponent.getAlignment())
            updateCaseState(textComponent.caseState2)
            // Passes the component's letter spacing because the letterSpacing field still holds
            // the argument value.
            applyConstraints(textComponent.letterSpacing)
            if (showKeyboardOnSelection) {
                view?.findViewById<View>(R.id.keyboard)?.callOnClick()
            }
        }
    }

    /**
     * Only when "HELP_TEXT" is enabled: queues the help unless the keyboard is about to open, and
     * shows it only for items whose key is "HELP_TEXT" and whose tag is this fragment's TAG.
     */
    private fun observeHelp() {
        if (StudioLib.getRemoteConfig().isEnabled("HELP_TEXT")) {
            if (!showKeyboardOnSelection) {
                helpViewModel.enqueueHelp(EditorHelp("HELP_TEXT", TAG))
            }
            helpViewModel.getDebouncedHelp().observe(viewLifecycleOwner) { help ->
                if (help != null && help.key == "HELP_TEXT" && help.tag == TAG) {
                    showHelp(requireView())
                }
            }
        }
    }

    /**
     * TOUCH_SCROLL sends an action start and IDLE commits the picker's current value. Other states
     * such as fling are not stored, so after a touch scroll the state stays TOUCH_SCROLL through a
     * fling and changes are not committed until IDLE.
     */
    private val onNumberPickerScrollListener = NumberPicker.OnScrollListener { view, scrollState ->
        view ?: return@OnScrollListener

        when (scrollState) {
            NumberPicker.OnScrollListener.SCROLL_STATE_IDLE -> {
                numberPickerScrollState = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE
                listener?.onViewProgress(view.id, view.value)
            }
            NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
                numberPickerScrollState = NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                listener?.onViewAction(view.id)
            }
        }
    }

    /**
     * Outside a touch scroll, such as a key or programmatic change, each value gets a change and
     * a commit, and an action start unless one was sent within 400 ms. During a touch scroll only
     * the change is sent here, and the commit comes from SCROLL_STATE_IDLE in the scroll listener.
     */
    private val onNumberPickerValueChangeListener = NumberPicker.OnValueChangeListener { picker, _, newVal ->
        // Outside of a touch scroll, value changes are throttled
        if (numberPickerScrollState != NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            // A value arriving within 400 ms of the last action start opens no new action; it
            // still reaches the listener and the matching seek bar.
            if (System.currentTimeMillis() - lastUpdateTime > PICKER_UPDATE_TIME) {
                // Example: key changes at 0, 150 and 500 ms send action starts at 0 and 500 only,
                // since lastUpdateTime moves only when a start is sent.
                listener?.onViewAction(picker.id)
                lastUpdateTime = System.currentTimeMillis()
            }
        }
        listener?.onViewProgressChanged(picker.id, newVal)
        // The matching seek bar is set in code, so its own listener sees fromUser false and does
        // not report the value again.
        when (picker.id) {
            R.id.letters_number_picker -> lettersProgress.progress = newVal
            R.id.lines_number_picker -> linesProgress.progress = newVal
            R.id.text_size_number_picker -> textSizeProgress.setShiftedProgress(newVal, TextSizeScale.minScaleValue)
        }
        if (numberPickerScrollState != NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            listener?.onViewProgress(picker.id, newVal)
        }
    }

    /**
     * Turns the remote flag off before showing, so onResume and observeHelp don't queue the help
     * again; tapping the target or closing the intro both dismiss the help in the view model.
     */
    private fun showHelp(view: View) {
        StudioLib.getRemoteConfig().setEnabled("HELP_TEXT", false)
        MaterialIntroView.Builder(requireActivity())
            .setFocusGravity(FocusGravity.CENTER)
            .setFocusType(Focus.NORMAL)
            .enableFadeAnimation(true)
            .setInfoText(getString(R.string.help_text_content))
            .setUsageId(UUID.randomUUID().toString())
            .dismissOnTouch(true)
            .setListener(object : IntroListener {
                override fun onTargetClick() {
                    helpViewModel.dismissHelp()
                }

                override fun onClose() {
                    helpViewModel.dismissHelp()
                }
            })
            .apply {
                // Targets follow the visible controls: text size always, line spacing only while
                // isAlignmentViewVisible, letter spacing only without hasArabicSymbols. Example:
                // hasArabicSymbols with a narrow layout highlights only text size.
                if (!hasArabicSymbols) {
                    if (isAlignmentViewVisible) {
                        setTarget(
                            view.findViewById(R.id.text_size),
                            view.findViewById(R.id.lines_spacing),
                            view.findViewById(R.id.letters_spacing)
                        )
                    } else {
                        setTarget(
                            view.findViewById(R.id.text_size),
                            view.findViewById(R.id.letters_spacing)
                        )
                    }
                } else if (isAlignmentViewVisible) {
                    setTarget(
                        view.findViewById(R.id.text_size),
                        view.findViewById(R.id.lines_spacing)
                    )
                } else {
                    setTarget(
                        view.findViewById(R.id.text_size)
                    )
                }
            }
            .show()
            .also { materialIntroView = it }
    }

    /**
     * Argument keys used by newInstance and onCreate, plus two 400 ms timings: the picker
     * action-start throttle and the delay before the keyboard opens.
     */
    companion object {
        const val TAG = "TextOptionsFragment"

        const val ARG_LETTER_SPACING = "ARG_LETTER_SPACING"
        const val ARG_LINE_SPACING = "ARG_LINE_SPACING"
        const val ARG_TEXT_SIZE = "ARG_TEXT_SIZE"
        const val ARG_FONT_ID = "ARG_FONT_ID"
        const val ARG_FONT_ALIGNMENT_ORDINAL = "ARG_FONT_ALIGNMENT_ORDINAL"
        const val ARG_TEXT_CASE_ORDINAL = "ARG_TEXT_CASE_ORDINAL"
        const val ARG_ALIGNMENT_VIEW_VISIBLE = "ARG_ALIGNMENT_VIEW_VISIBLE"
        const val ARG_HAS_ARABIC = "ARG_HAS_ARABIC"
        const val ARG_TEXT_TEMPLATE = "ARG_TEXT_TEMPLATE"
        const val ARG_SHOW_KEYBOARD_ON_SELECTION = "ARG_SHOW_KEYBOARD_ON_SELECTION"
        const val PICKER_UPDATE_TIME = 400L
        const val KEYBOARD_SHOW_TIME = 400L

        /**
         * Copies the component's state into arguments so the fragment can be rebuilt from them
         * alone; the alignment flag uses the same width above 1 rule as updateUI.
         */
        @JvmStatic
        fun newInstance(textComponent: BaseTextComponent<*>, showKeyboardOnSelection: Boolean) =
            TextOptionsFragment().apply {
                arguments = Bundle().also { arg ->
                    arg.putBoolean(ARG_ALIGNMENT_VIEW_VISIBLE, textComponent.getLayoutWidth() > 1)
                    arg.putFloat(ARG_LETTER_SPACING, textComponent.letterSpacing)
                    arg.putFloat(ARG_LINE_SPACING, textComponent.lineSpacing)
                    arg.putFloat(ARG_TEXT_SIZE, textComponent.letterScale)
                    arg.putInt(ARG_FONT_ID, textComponent.fontId)
                    // These ordinals are turned back into enums in onCreateView, so both sides
                    // must use the same enum order.
                    arg.putInt(ARG_FONT_ALIGNMENT_ORDINAL, textComponent.getAlignment().ordinal)
                    arg.putInt(ARG_TEXT_CASE_ORDINAL, textComponent.caseState2.ordinal)
                    arg.putBoolean(ARG_HAS_ARABIC, textComponent.isArabic)
                    arg.putString(ARG_TEXT_TEMPLATE, textComponent.sampleText)
                    arg.putBoolean(ARG_SHOW_KEYBOARD_ON_SELECTION, showKeyboardOnSelection)
                }
            }
    }

    /**
     * Uses the full layout only when the alignment view is visible and hasArabicSymbols is false,
     * otherwise the small one. Its constraints are loaded into a ConstraintSet and applied to
     * root, moving the existing views without inflating new ones.
     */
    fun applyConstraints(textLettersSpacing: Float = letterSpacing) {
        val layoutRes = if (isAlignmentViewVisible && !hasArabicSymbols) R.layout.fragment_text_options else R.layout.fragment_text_options_small

        ConstraintSet().apply {
            load(requireContext(), layoutRes)
            applyTo(root)
        }

        updateAvailableOptions(textLettersSpacing)
    }

    /**
     * ALIGN_NORMAL shows the left icon and the opposite alignment the right icon; hasArabicSymbols
     * swaps the two, and center is unchanged.
     */
    fun updateAlignmentState(alignment: Layout.Alignment) {
        alignmentView.setImageResource(
            when (alignment) {
                Layout.Alignment.ALIGN_NORMAL -> if (hasArabicSymbols) {
                    R.drawable.ic_align_right
                } else {
                    R.drawable.ic_align_left
                }
                Layout.Alignment.ALIGN_CENTER -> R.drawable.ic_align_center
                else -> if (hasArabicSymbols) R.drawable.ic_align_left else R.drawable.ic_align_right
            }
        )
    }

    fun updateCaseState(caseState: BaseTextComponent.CaseState) {
        caseView.setImageResource(
            when (caseState) {
                BaseTextComponent.CaseState.FIRST_BIG -> R.drawable.ic_case_first_big
                BaseTextComponent.CaseState.ALL_SMALL -> R.drawable.ic_case_all_small
                BaseTextComponent.CaseState.ALL_BIG -> R.drawable.ic_case_all_big
            }
        )
    }

    /**
     * Without hasArabicSymbols it seeds the letter-spacing bar and picker and attaches their
     * listeners, again on each applyConstraints call. With hasArabicSymbols the letter controls
     * are not wired, and the alignment view is placed in the letter-spacing row between the center
     * guideline and the rotate button.
     */
    private fun updateAvailableOptions(textLettersSpacing: Float) {
        if (!hasArabicSymbols) {
            lettersProgress.progress = BaseTextComponent.scaleToSeek(textLettersSpacing)
            lettersNumberPicker.value = lettersProgress.progress
            lettersProgress.setOnSeekBarChangeListener(this)
            lettersNumberPicker.setOnScrollListener(onNumberPickerScrollListener)
            lettersNumberPicker.setOnValueChangedListener(onNumberPickerValueChangeListener)
        } else {
            ConstraintSet().run {
                // Cloning the current constraints first means only the connections listed below
                // change.
                clone(rootLayout)

                connect(R.id.text_alignment, ConstraintSet.TOP, R.id.letters_spacing_layout, ConstraintSet.TOP)
                connect(R.id.text_alignment, ConstraintSet.BOTTOM, R.id.letters_spacing_layout, ConstraintSet.BOTTOM)
                connect(R.id.text_alignment, ConstraintSet.END, R.id.rotate, ConstraintSet.START)
                connect(R.id.text_alignment, ConstraintSet.START, R.id.guideline_center_v, ConstraintSet.END)

                connect(R.id.rotate, ConstraintSet.START, R.id.text_alignment, ConstraintSet.END)

                applyTo(rootLayout)
            }
        }

        // INVISIBLE keeps the letter-spacing layout's space, so the alignment view can still be
        // anchored to its top and bottom.
        root.findViewById<View>(R.id.letters_spacing_layout).visibility = if (!hasArabicSymbols) { View.VISIBLE } else { View.INVISIBLE }
        caseView.isGone = hasArabicSymbols
    }
}
