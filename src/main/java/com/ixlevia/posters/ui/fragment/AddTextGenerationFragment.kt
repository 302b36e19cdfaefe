/*
 * Collects up to four texts the user types into a field on the bottom bar, lists them vertically
 * and exposes them through getTextsList. onViewCreated rebuilds the bottom bar with a clear
 * button, the field and a forward button, and routes their clicks to onClick. Forward appends the
 * field's text to the adapter and empties the field, while clear only empties it. Each resume puts
 * focus back in the field and asks for the soft keyboard.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.SelectedTextAdapter
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixlevia.posters.R
import app.binding.AddTextGenerationBinding

class AddTextGenerationFragment : Fragment(), View.OnClickListener {

    private var _binding: AddTextGenerationBinding? = null

    private val binding: AddTextGenerationBinding
        get() {
            // Valid only between onCreateView and onDestroyView; outside that window the !!
            // throws.
            return _binding!!
        }

    private lateinit var textsAdapter: SelectedTextAdapter

    private val maxItemsCount = 4

    private lateinit var editText: EditText

    fun getTextsList(): List<String> = textsAdapter.texts

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_cross_button -> {
                editText.setText("")
            }

            R.id.bottom_bar_forward_button -> {
                // The limit is tested before the text, so with 4 texts a tap shows the toast even
                // when the field is empty. The toast spells out 4 and must change along with
                // maxItemsCount.
                if (textsAdapter.itemCount < maxItemsCount) {
                    // Only a zero-length field is skipped; text made only of spaces is still
                    // added.
                    if (editText.text.isNotEmpty()) {
                        textsAdapter.addText(editText.text.toString())
                        editText.setText("")
                    }
                } else {
                    Toast.makeText(requireContext(), "Max texts count is 4", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = AddTextGenerationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Queued with post so the focus and keyboard request run on a later main-thread pass, once
        // the view is in place; editText is set in onViewCreated, which runs before onResume.
        editText.post {
            editText.requestFocus()
            val imgr = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textsAdapter = SelectedTextAdapter()
        binding.textsList.layoutManager = LinearLayoutManager(requireContext())
        binding.textsList.adapter = textsAdapter
        binding.bottomBar.visibility = View.VISIBLE
        // Any children the bar already has are removed, so it holds only the three controls added
        // below, in that order.
        binding.bottomBar.removeAllViews()
        binding.bottomBar.setOnClickListener(this)
        binding.bottomBar.addCrossButton()
        editText = binding.bottomBar.addEditText("", null, 5)
        editText.hint = getString(R.string.input_text)
        binding.bottomBar.addIconButton(R.id.bottom_bar_forward_button, R.drawable.ic_forward)
    }

    companion object {
        const val TAG = "AddTextGenerationFragment"
    }

}
