/*
 * A dialog where the user picks a size from a categorised list or types a width and height, then
 * reports the choice through a fragment result under RESULT. The arguments set the mode: prefilled
 * width, height and dimension id, or a category or style to carry through. The view model loads
 * the list, holds the selected dimension and records usage on confirm. Its observers keep the
 * adapter and the edit fields in step. When the dialog closes without a confirmed choice, an empty
 * bundle is posted instead, so the caller gets an answer either way.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.DimensionCategoryAdapter
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.DimensionsDialogBinding
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.view.MinMaxInputFilter
import com.ixlevia.posters.utils.LocaleHelper
import com.ixlevia.posters.viewmodel.StyleDimensionsViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import app.posters.model.StyleDimension

class StyleDimensionsDialogFragment : DialogFragment() {

    private val viewModel by viewModels<StyleDimensionsViewModel>()

    /**
     * Set only after a real result is posted, so onDismiss skips the empty fallback result.
     */
    private var isResultSet = false
    private var adapter: DimensionCategoryAdapter? = null

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: DimensionsDialogBinding? = null
    private val binding: DimensionsDialogBinding
        get() = _binding!!

    private var softKeyboardStateWatcher: SoftKeyboardWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DimensionsDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        softKeyboardStateWatcher?.removeAllListeners()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!isResultSet) setFragmentResult(RESULT, bundleOf())
    }

    override fun onStart() {
        super.onStart()
        // Stretches the window to full screen and hides the keyboard at first; of the two
        // soft-input calls, the second one is the one left in effect.
        dialog?.window?.run {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            @Suppress("DEPRECATION")
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        softKeyboardStateWatcher = SoftKeyboardWatcher(requireActivity())
        initViewModel()
        setupRecyclers()
        setupDimensionEdits()
        setupButtons()
        
        // Если показывается предпросмотр нового размера, а dimension ещё не задан,
        // задаём его из переданных ширины и высоты
        if (arguments?.getBoolean(SHOW_NEW_SIZE_PREVIEW) == true && 
            arguments?.getInt(DIMENSION_ID) == 0) {
            lifecycleScope.launch {
                val width = arguments?.getInt(WIDTH) ?: 0
                val height = arguments?.getInt(HEIGHT) ?: 0
                viewModel.setCustomDimension(width, height)
            }
        }
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so category and style instances read as width 0.
     * loadDimensions then gets true, because no complete size was passed.
     */
    private fun initViewModel() {
        val width = arguments?.getInt(WIDTH) ?: 0
        val height = arguments?.getInt(HEIGHT) ?: 0
        val dimensionId = arguments?.getInt(DIMENSION_ID) ?: 0
        viewModel.loadDimensions(dimensionId, width == 0 || height == 0)
        if (width != 0 && height != 0) {
            binding.widthEdit.setText(width.toString())
            binding.heightEdit.setText(height.toString())
            binding.createButton.setText(R.string.choose)
        }
    }

    private fun setupRecyclers() {
        val recycler = binding.dimensionsRecycler
        recycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        // A first tap on an item selects it, and a second tap on the item already selected
        // (compared with ==) confirms it. Edit focus is cleared so the typed text does not fight
        // the new selection.
        val listener = { item: StyleDimension ->
            binding.widthEdit.clearFocus()
            binding.heightEdit.clearFocus()
            if (viewModel.selectedDimension.value == item) confirmSelection()
            else viewModel.selectedDimension.value = item
            hideKeyboardFrom(binding.widthEdit, requireContext())
        }
        adapter = DimensionCategoryAdapter(requireContext(), listener)
        recycler.adapter = adapter
        // The locale is read once, when the view is set up, not again per emission.
        val language = LocaleHelper.resolveLocale().language

        // The categories with ids VK_ID and OK_ID are shown only when the language is "ru"; for
        // every other language they are filtered out.
        viewModel.styles.onEach { categories ->
            adapter?.let { adapter ->
                adapter.setCategories(
                    if (language != RU_LOCALE) categories.filter { it.name.id != VK_ID && it.name.id != OK_ID }
                    else categories
                )
            }
        }.launchIn(lifecycleScope)

        viewModel.dimensions.observe(viewLifecycleOwner) { dimensions ->
            adapter?.setCustomDimensions(dimensions)
        }
    }

    private fun setupDimensionEdits() {
        addMinValueListeners(binding.widthEdit)
        addMinValueListeners(binding.heightEdit)
        updateEditLock()
        binding.lockDimensionsButton.setOnClickListener {
            viewModel.allowAutoSelect = !viewModel.allowAutoSelect
            binding.widthEdit.clearFocus()
            binding.heightEdit.clearFocus()
            context?.let { hideKeyboardFrom(binding.widthEdit, it) }
            updateEditLock()
        }
        // Writing the selected size into the fields also fires MinValueTextWatcher. A null
        // selection leaves the text alone but still clears the adapter's highlight.
        viewModel.selectedDimension.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.widthEdit.setText(it.width.toString())
                binding.heightEdit.setText(it.height.toString())
            }
            adapter?.selectDimension(it)
        }
    }

    private fun setupButtons() {
        binding.closeButton.setOnClickListener { dismiss() }
        binding.createButton.setText(
            if (arguments?.getBoolean(SHOW_NEW_SIZE_PREVIEW) == true) R.string.change_text
            else R.string.create
        )
        binding.createButton.setOnClickListener { confirmSelection() }
    }

    /**
     * If the fields still match the size that was passed in, the dialog closes with no result
     * here, and onDismiss posts the empty bundle.
     */
    private fun confirmSelection() {
        if (!isDimensionChanged()) {
            dismiss()
            return
        }

        // Text that does not parse, or is below MIN, becomes MIN. For example, "" gives 100 and
        // "50" gives 100, while "1200" stays 1200.
        val width = (binding.widthEdit.text.toString().toIntOrNull()
            ?.takeIf { it >= MIN } ?: MIN)
        val height = (binding.heightEdit.text.toString().toIntOrNull()
            ?.takeIf { it >= MIN } ?: MIN)

        if (binding.widthEdit.hasFocus()) context?.let { hideKeyboardFrom(binding.widthEdit, it) }
        else if (binding.heightEdit.hasFocus()) context?.let { hideKeyboardFrom(binding.heightEdit, it) }

        // The result is posted only after updateDimensionUsage returns its id. isResultSet is set
        // before dismiss so the empty fallback in onDismiss is skipped.
        lifecycleScope.launch {
            val dimensionId = viewModel.updateDimensionUsage(width, height)
            val result = bundleOf(
                "CATEGORY_SKU" to arguments?.getString("CATEGORY_SKU", ""),
                "STYLE_ID" to arguments?.getInt("STYLE_ID", -1),
                "width" to width.toString(),
                "height" to height.toString(),
                "dimensionId" to dimensionId,
                "is_from_video" to arguments?.getBoolean("is_from_video"),
                SHOW_NEW_SIZE_PREVIEW to arguments?.getBoolean(SHOW_NEW_SIZE_PREVIEW)
            )
            setFragmentResult(RESULT, result)
            isResultSet = true
            dismiss()
        }
    }

    /**
     * An empty field counts as a change. With no WIDTH or HEIGHT arguments the last values are 0,
     * so any typed size differs; for example, "1200" and "900" against 0 and 0 counts as changed.
     */
    private fun isDimensionChanged(): Boolean {
        val width = binding.widthEdit.text.toString().toIntOrNull()
        val height = binding.heightEdit.text.toString().toIntOrNull()
        val lastWidth = arguments?.getInt(WIDTH) ?: 0
        val lastHeight = arguments?.getInt(HEIGHT) ?: 0
        return width == null || lastWidth != width || height == null || lastHeight != height
    }

    /**
     * With auto-select on, the edits cannot take focus by touch. Turning it off focuses the width
     * field, puts the cursor at its end and shows the keyboard. That also happens at setup
     * whenever allowAutoSelect starts out false.
     */
    private fun updateEditLock() {
        val isAutoSelect = viewModel.allowAutoSelect
        binding.widthEdit.isFocusableInTouchMode = !isAutoSelect
        binding.heightEdit.isFocusableInTouchMode = !isAutoSelect
        binding.lockDimensionsButton.setImageResource(
            if (isAutoSelect) R.drawable.ic_lock_closed
            else {
                binding.widthEdit.requestFocus()
                binding.widthEdit.setSelection(binding.widthEdit.text.length)
                context?.let { showKeyboardFrom(binding.widthEdit, it) }
                R.drawable.ic_lock_open
            }
        )
    }

    private fun addMinValueListeners(textView: EditText) {
        // The input filter is given the range 0 to MAX, and the MIN floor is applied separately,
        // so a user can still type the shorter prefixes of larger numbers.
        textView.filters = arrayOf(MinMaxInputFilter(0, MAX))
        textView.addTextChangedListener(MinValueTextWatcher(textView, this))
        // This fires both when the field gains focus and when it loses it, so a too-small value is
        // raised on either change.
        textView.setOnFocusChangeListener { _, _ ->
            checkEditTextMinValue(textView)
        }
        textView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkEditTextMinValue(textView)
                textView.clearFocus()
            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling of
            // the action still runs.
            false
        }
    }

    /**
     * Only values that are missing or below MIN are raised; for example, "42" becomes "100".
     * Values above MIN are left as typed.
     */
    private fun checkEditTextMinValue(editText: EditText) {
        val value = editText.text.toString().toIntOrNull()
        if (value == null || value < MIN) editText.setText(MIN.toString())
    }

    private fun hideKeyboardFrom(editText: EditText, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    private fun showKeyboardFrom(editText: EditText, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Nested (not inner), so it holds the fragment explicitly. It only acts on fields that are out
     * of focus, so typing in a focused field is never interrupted.
     */
    private class MinValueTextWatcher(
        private val editText: EditText,
        private val fragment: StyleDimensionsDialogFragment
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        /**
         * setText inside checkEditTextMinValue re-enters this method, but the new text equals MIN,
         * so the second pass changes nothing and the recursion stops.
         */
        override fun afterTextChanged(s: Editable?) {
            // Вне фокуса значение сразу поднимается до минимума
            if (!editText.hasFocus()) fragment.checkEditTextMinValue(editText)
        }
    }

    companion object {
        val tag: String = StyleDimensionsDialogFragment::class.java.simpleName
        /**
         * The fragment-result key is tag followed by "result"; callers listen on this key, or on
         * result, which returns the same string.
         */
        val RESULT: String = "$tag" + "result"

        private const val DIMENSION_ID = "DIMENSION_ID"
        private const val WIDTH = "WIDTH"
        private const val HEIGHT = "HEIGHT"
        const val SHOW_NEW_SIZE_PREVIEW = "SHOW_NEW_SIZE_PREVIEW"

        const val MAX = 4000
        const val MIN = 100

        private const val VK_ID = 9
        private const val OK_ID = 10
        private const val RU_LOCALE = "ru"

        val result: String
            get() = RESULT

        /**
         * Carries a category sku and style id, with no size. Every typed size therefore counts as
         * changed, and the button reads create.
         */
        fun newCategoryInstance(categorySku: String, styleId: Int):
                StyleDimensionsDialogFragment {
            return StyleDimensionsDialogFragment().apply {
                arguments = bundleOf(
                    "CATEGORY_SKU" to categorySku,
                    "STYLE_ID" to styleId,
                    SHOW_NEW_SIZE_PREVIEW to false
                )
            }
        }

        /**
         * Without SHOW_NEW_SIZE_PREVIEW the button reads create. is_from_video is copied into the
         * result unchanged.
         */
        fun newStyleInstance(styleId: Int, isFromVideo: Boolean): StyleDimensionsDialogFragment {
            return StyleDimensionsDialogFragment().apply {
                arguments = bundleOf("STYLE_ID" to styleId, "is_from_video" to isFromVideo)
            }
        }

        /**
         * With showNewSizePreview true and dimensionId 0, onViewCreated sets a custom dimension
         * from width and height. The button then reads change_text.
         */
        fun newDimensionsInstance(width: Int, height: Int, dimensionId : Int,
                                  showNewSizePreview: Boolean = false):
                StyleDimensionsDialogFragment {
            return StyleDimensionsDialogFragment().apply {
                arguments = bundleOf(
                    WIDTH to width,
                    HEIGHT to height,
                    DIMENSION_ID to dimensionId,
                    SHOW_NEW_SIZE_PREVIEW to showNewSizePreview
                )
            }
        }
    }
}
