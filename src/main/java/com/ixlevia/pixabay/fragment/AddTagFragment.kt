/*
 * Lets the user search Pixabay images by typing a tag and shows the results in a grid, then hands
 * the chosen image, the tag and a log of events back to the calling activity. onViewCreated reads
 * the arguments (API key, icons, column count, background), builds the adapter and wires the
 * search field and buttons. onActivityCreated runs after it, creates the ImageViewModel, gives it
 * the key and observes its LiveData to update the grid, the progress bar and the error layout.
 * Every logged event and every selection rewrites one shared result Intent and sets it as the
 * activity's RESULT_OK result, so the activity returns the latest state whenever it finishes.
 */
package com.ixlevia.pixabay.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.ixlevia.pixabay.ImageItem
import com.ixlevia.pixabay.ImageSelectType
import com.ixlevia.pixabay.PxbEvent
import com.ixlevia.posters.R
import com.ixlevia.pixabay.addPixabayLink
import com.ixlevia.pixabay.databinding.FragmentAddTagBinding
import com.ixlevia.pixabay.viewmodel.ImageViewModel
import pixabay.PixabayAdapter
import kotlin.collections.emptyList
import viewutil.viewBinding

class AddTagFragment : Fragment(R.layout.fragment_add_tag), SearchView.OnQueryTextListener {
    private val binding by viewBinding(FragmentAddTagBinding::bind)
    private lateinit var viewModel: ImageViewModel
    private lateinit var adapter: PixabayAdapter
    private lateinit var apiKey: String

    private var searchViewTag: SearchView? = null
    private var buttonApply: MenuItem? = null

    /**
     * Events pile up for the fragment's whole lifetime, and each new one resends the full list.
     */
    private val events = ArrayList<PxbEvent>()
    /**
     * Starts at 5 and is replaced in onViewCreated. It sets both the grid columns and how many
     * results are kept.
     */
    private var spanCount = 5

    private var backIconRes: Int = 0
    private var applyIconRes: Int = 0
    private var iconTintColorRes: Int = 0

    /**
     * The same Intent is reused, so each putExtra overwrites the previous value for that key.
     */
    private val resultIntent: Intent = Intent()

    private val onPreviewClickListener = object : PixabayAdapter.ItemClickListener {
        // Selecting a preview finishes the activity at once. No separate confirm step is needed.
        override fun onItemClick(model: ImageItem) {
            viewModel.selectImage(model)
            adapter.setSelectedImageId(model.id)

            applyPhotoResult()
        }

        override fun onBackClick() {
            hideKeyboard()
            requireActivity().onBackPressed()
        }
    }

    /**
     * The tag and image extras are written before updateActivityResult so that the result passed
     * to setResult carries them along with the events.
     */
    private fun applyPhotoResult() {
        resultIntent.apply {
            putExtra("EXTRA_IMAGE_TAG", binding.searchEditText.text.toString())
            putExtra("EXTRA_IMAGE_DATA", viewModel.selectedImage)
        }
        updateActivityResult()

        hideKeyboard()
        requireActivity().finish()
    }

    private fun event(event: PxbEvent) {
        events.add(event)
        updateActivityResult()
    }

    private fun hideKeyboard() {
        // When no view has focus there is no window token to use, so the keyboard is left as it
        // is.
        val view = requireActivity().currentFocus ?: return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun showToast(@StringRes textResId: Int) {
        val layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null)
        val textView = layout.findViewById<TextView>(R.id.toast_text)
        textView.setText(textResId)

        Toast(context).apply {
            view = layout
            duration = Toast.LENGTH_LONG
            setGravity(Gravity.BOTTOM, 0, 0)
        }.show()
    }

    /**
     * Puts the whole events list in again and marks the result RESULT_OK, even if only events were
     * logged and no image was picked.
     */
    private fun updateActivityResult() {
        resultIntent.putParcelableArrayListExtra("EXTRA_EVENTS", events)
        requireActivity().setResult(Activity.RESULT_OK, resultIntent)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProvider(this)[ImageViewModel::class.java]
        // apiKey is a lateinit set in onViewCreated, which runs before onActivityCreated. Reading
        // it any earlier would throw.
        viewModel.requestData.key = apiKey

        with(viewModel) {
            searchResults.observe(viewLifecycleOwner) { (query, imageList) ->
                // Show only full grid rows unless there are fewer items than one row
                val validCount = imageList.size / spanCount * spanCount
                // With 5 columns, 23 results give 23 / 5 * 5 = 20 shown. With 3 results validCount
                // is 0, so all 3 are shown.
                val filteredBySpanCount = if (validCount == 0) imageList.size else validCount
                adapter.setItems(imageList.subList(0, filteredBySpanCount))

                // The search event below is still logged when the list is empty, with results "0".
                if (imageList.isNullOrEmpty()) {
                    showToast(R.string.nothing_found)
                }

                binding.applyButton.isEnabled = imageList.isNotEmpty()

                event(
                    PxbEvent(
                        type = PxbEvent.EventType.PIXABAY_TAG_SEARCH,
                        params = mapOf("search" to query, "results" to imageList.size.toString())
                    )
                )
            }

            loading.observe(viewLifecycleOwner) {
                binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
            }

            hasResults.observe(viewLifecycleOwner) { enabled ->
                buttonApply?.isEnabled = enabled
            }

            // The empty observer keeps this LiveData active. The fragment itself does nothing with
            // its values.
            debouncedQueries.observe(viewLifecycleOwner) {}

            error.observe(viewLifecycleOwner) { throwable ->
                binding.errorLayout.errorText.setText(R.string.search_error)
                // A null error hides the error layout and brings the grid back, so the same
                // observer also clears an earlier failure.
                binding.errorLayout.root.visibility = if (throwable != null) View.VISIBLE else View.GONE
                binding.recyclerView.visibility = if (throwable != null) View.GONE else View.VISIBLE

                if (throwable != null) {
                    event(PxbEvent(PxbEvent.EventType.PIXABAY_SEARCH_ERROR, throwable = throwable))
                }
            }

            rateLimited.observe(viewLifecycleOwner) {
                // Uses the same error layout as search failures, only with different text.
                binding.errorLayout.errorText.setText(R.string.rate_limit_exceeded)
                binding.errorLayout.root.visibility = View.VISIBLE
                binding.recyclerView.visibility = View.GONE

                event(PxbEvent(PxbEvent.EventType.PIXABAY_RATE_LIMIT))
            }
        }

        // Clearing the adapter when the view lifecycle ends drops the RecyclerView's hold on the
        // adapter, which is kept in a fragment field and outlives the view.
        viewLifecycleOwner.lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                binding.recyclerView.adapter = null
            }
        })
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves the submit to the SearchView's default handling.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null text is sent on as an empty query.
        viewModel.searchQuery.value = newText ?: ""
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = requireArguments()

        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Landscape always uses 7 columns and ignores ARG_COLUMN_COUNT. Portrait falls back to 5
        // when the argument is missing.
        spanCount = if (isLandscape) 7 else args.getInt("ARG_COLUMN_COUNT", 5)

        // A missing key becomes an empty string rather than failing here.
        apiKey = args.getString("ARG_API_KEY", "")
        backIconRes = args.getInt("ARGS_BACK_ICON_RES")
        applyIconRes = args.getInt("ARG_APPLY_ICON_RES")
        iconTintColorRes = args.getInt("ARGS_TINT_COLOR")

        val placeholderIconRes = args.getInt("ARGS_PLACEHOLDER_ICON_RES")
        val selectedMaskIconRes = args.getInt("ARGS_TINT_COLOR")
        // Falls back to BACKGROUND_SELECT when the argument is absent or is not an
        // ImageSelectType.
        val selectType = args.getSerializable("ARG_SELECT_TYPE") as? ImageSelectType ?: ImageSelectType.BACKGROUND_SELECT

        // -1 marks "not given", in which case the layout's own background stays.
        val bgColorRes = args.getInt("ARG_BACKGROUND_COLOR", -1)

        if (bgColorRes != -1) {
            binding.contentLayout.background = ResourcesCompat.getDrawable(resources, bgColorRes, null)
        }

        binding.errorLayout.retryButton.setOnClickListener {
            // Retry searches again with whatever text is in the field now.
            viewModel.searchImages(binding.searchEditText.text.toString())
        }

        adapter =
            PixabayAdapter(
                onPreviewClickListener,
                backIconRes,
                placeholderIconRes,
                selectedMaskIconRes,
                selectType = selectType,
            )

        val layoutManager = GridLayoutManager(activity, spanCount)

        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter

        binding.searchEditText.apply {
            requestFocus()
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    viewModel.searchImages(binding.searchEditText.text.toString())
                    hideKeyboard()
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
            }

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val hasText = s?.toString()?.isNotEmpty() == true
                    binding.searchViewClearButton.visibility = if (hasText) View.VISIBLE else View.GONE
                    // Every edit disables Apply. The searchResults observer enables it again only
                    // when the new results are not empty.
                    binding.applyButton.isEnabled = false

                    // Typing "ca" starts no search, while "cat" does. Pressing search on the
                    // keyboard is the only way to search shorter text.
                    if ((s?.toString()?.length ?: 0) < 3) return
                    viewModel.searchImages(s.toString())
                }
            })
        }

        binding.searchViewClearButton.setOnClickListener {
            // Clearing the text fires afterTextChanged with length 0, which starts no search, so
            // the grid is emptied by hand below.
            binding.searchEditText.text?.clear()
            binding.searchViewClearButton.visibility = View.GONE
            adapter.setItems(emptyList())
        }

        binding.applyButton.apply {
            isEnabled = false
            setOnClickListener {
                // Apply does not write the image extras itself. The activity finishes with
                // whatever result was last set by an event or a selection.
                viewModel.addTag(binding.searchEditText.text.toString())
                hideKeyboard()
                requireActivity().finish()
            }
        }

        binding.backButton.apply {
            setImageResource(backIconRes)
            setOnClickListener {
                hideKeyboard()
                // The back button also finishes with the last result set. If any event was logged,
                // that result is RESULT_OK with the event list.
                requireActivity().finish()
            }
        }

        binding.pixabayLogoBottom.addPixabayLink(requireActivity())
    }

    companion object {
        /**
         * The bundle must hold the ARG_ keys read in onViewCreated. Missing entries fall back to
         * 0, -1, the defaults shown there, or an empty key.
         */
        fun create(bundle: Bundle) = AddTagFragment().apply {
            arguments = bundle
        }
    }
}
