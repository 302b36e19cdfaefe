/*
 * Collects a free-text description in an edit text that sits in a bottom bar beside a cross button
 * that clears it; other code reads the text through description. The binding exists only between
 * onCreateView and onDestroyView. editText is created in onViewCreated, so description and
 * onResume both depend on the view having been created.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.binding.TextToImageGenerationBinding
import com.ixlevia.posters.R

class TextToImageGenerationFragment : Fragment(), View.OnClickListener {
    companion object {
        const val TAG = "TextToImageGenerationFragment"
    }

    private var _binding: TextToImageGenerationBinding? = null
    /**
     * Throws if used outside the view's lifetime, since _binding is null there.
     */
    private val binding get() = _binding!!
    private lateinit var editText: EditText

    /**
     * Reading this before onViewCreated throws, because editText is still uninitialised.
     */
    val description
        get() = editText.text.toString()

    override fun onClick(v: View) {
        // Only the cross button clears the text; clicks from any other view are ignored.
        if (v.id == R.id.bottom_bar_cross_button) {
            editText.setText("")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = TextToImageGenerationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Posting delays the focus and keyboard request until the view has been attached.
        // activity!! throws if the fragment has been detached by the time the posted code runs.
        editText.post {
            editText.requestFocus()
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.bottomBar.apply {
            visibility = View.VISIBLE
            // Clears the bar before adding controls, so it holds only the cross button and the
            // edit text.
            removeAllViews()
            setOnClickListener(this@TextToImageGenerationFragment)
            addCrossButton()
        }

        editText = binding.bottomBar.addEditText("", null, 5).apply {
            hint = getString(R.string.entered_desc)
        }
    }
}
