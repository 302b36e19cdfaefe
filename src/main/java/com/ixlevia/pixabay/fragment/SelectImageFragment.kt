/*
 * Shows Pixabay image results in a grid, with a back item in front and the selected image
 * highlighted. onViewCreated reads the arguments, gets the view model shared through the parent
 * fragment and builds the adapter. onActivityCreated, which runs afterwards, creates this
 * fragment's own ImageViewModel and calls observeLiveData, which wires results, loading, error and
 * rate-limit states to the views and starts the first search. Item clicks go to the shared view
 * model, so sibling fragments see the same selection.
 */
package com.ixlevia.pixabay.fragment

import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.GridLayoutManager
import com.ixlevia.pixabay.DefaultModel
import com.ixlevia.pixabay.ImageItem
import com.ixlevia.pixabay.ImageSelectType
import com.ixlevia.posters.R
import com.ixlevia.pixabay.PxbEvent
import com.ixlevia.pixabay.viewmodel.ImageViewModel
import com.ixlevia.pixabay.viewmodel.PixabayViewModel
import com.ixlevia.pixabay.databinding.FragmentSelectImageBinding
import pixabay.PixabayAdapter
import viewutil.viewBinding

open class SelectImageFragment : Fragment(R.layout.selectImage) {

    internal lateinit var adapter: PixabayAdapter

    private lateinit var viewModel: ImageViewModel

    protected lateinit var viewModelPixabay: PixabayViewModel

    private var searchText: String = ""

    /**
     * Passed to selectImage with every clicked item; subclasses override it.
     */
    protected open var saveRecent: Boolean = true

    private val binding by viewBinding(FragmentSelectImageBinding::bind)

    // Requires an attached activity; the back item is always shown.
    protected fun isShowBackIcon(): Boolean {
        requireActivity()
        return true
    }

    /**
     * Prepended to every result list, so the back item is always at position 0.
     */
    protected val backButtonList = listOf(DefaultModel())

    private val onPreviewClickListener = object : PixabayAdapter.ItemClickListener {
        override fun onBackClick() {
            // With an empty parent back stack, the back click does nothing.
            if (parentFragmentManager.backStackEntryCount > 0) {
                parentFragmentManager.popBackStack()
            }
        }
        override fun onItemClick(model: ImageItem) {
            viewModelPixabay.selectImage(model, saveRecent)
        }
    }

    protected open fun observeLiveData() {
        // The shared query is copied into this fragment's request data before the first search
        // starts.
        viewModel.requestData.key = viewModelPixabay.query
        viewModel.searchResults.observe(viewLifecycleOwner) {
            if (isShowBackIcon()) {
                // The pair's second value holds the images; for example, 20 images give 21 adapter
                // items.
                adapter.setItems(backButtonList + it.second)
            } else {
                adapter.setItems(it.second)
            }
        }

        viewModel.loading.observe(viewLifecycleOwner) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel.error.observe(viewLifecycleOwner) {
            // The text is set on every emission, including null, but the layout is shown only for
            // a non-null error, which is also forwarded as an event.
            binding.errorLayout.errorText.setText(R.string.errorText)
            binding.errorLayout.root.visibility = if (it != null) View.VISIBLE else View.GONE
            if (it != null) {
                viewModelPixabay.postEvent(PxbEvent(PxbEvent.EventType.PIXABAY_SEARCH_ERROR, throwable = it))
            }
        }

        viewModel.rateLimited.observe(viewLifecycleOwner) {
            // The emitted value is not checked: any emission shows the error layout with the
            // rate-limit text.
            binding.errorLayout.errorText.setText(R.string.rateLimitText)
            binding.errorLayout.root.visibility = View.VISIBLE
            viewModelPixabay.postEvent(PxbEvent(PxbEvent.EventType.PIXABAY_RATE_LIMIT))
        }

        viewModelPixabay.imageIdChanges.observe(viewLifecycleOwner) {
            adapter.setSelectedImageId(it)
        }

        // The search starts only after every observer is attached, so no state it emits is missed.
        searchImages()
    }

    private fun searchImages() {
        viewModel.searchImages(searchText)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so each instance keeps its own search state.
        viewModel = ViewModelProvider(this).get(ImageViewModel::class.java)

        // Runs after onViewCreated, so the adapter, binding and viewModelPixabay already exist
        // here.
        observeLiveData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val searchText = requireArguments().getString("ARG_SEARCH_TEXT", "")
        this.searchText = searchText
        // getInt gives 0 when one of these three keys is missing.
        val backButtonIconRes = requireArguments().getInt("ARGS_BACK_ICON_RES")
        val placeholderIconRes = requireArguments().getInt("ARGS_PLACEHOLDER_ICON_RES")
        val backIconTint = requireArguments().getInt("ARGS_TINT_COLOR")
        // A missing value or one of another type falls back to BACKGROUND_SELECT.
        val selectType = requireArguments().getSerializable("ARG_SELECT_TYPE") as? ImageSelectType
            ?: ImageSelectType.BACKGROUND_SELECT
        // -1 means no background override; any other value must be a drawable resource id.
        val backgroundRes = requireArguments().getInt("ARG_BACKGROUND_COLOR", -1)
        if (backgroundRes != -1) {
            binding.container.background = ResourcesCompat.getDrawable(resources, backgroundRes, null)
        }

        // Requires a parent fragment, since a null parentFragment makes the cast throw; scoping to
        // it shares selection and events with siblings.
        viewModelPixabay = ViewModelProvider(parentFragment as ViewModelStoreOwner).get(PixabayViewModel::class.java)
        // pageSize is used as the grid's span count.
        val columnSize = viewModelPixabay.pageSize

        // Retry reruns the search with the same text taken from the arguments.
        binding.errorLayout.retryButton.setOnClickListener { searchImages() }

        val selectedImageId = viewModelPixabay.selectedImageId
        adapter = PixabayAdapter(
            onPreviewClickListener,
            backButtonIconRes,
            placeholderIconRes,
            backIconTint,
            selectedImageId,
            selectType
        )
        binding.recyclerView.layoutManager = GridLayoutManager(activity, columnSize)
        binding.recyclerView.adapter = adapter
        // The adapter field lives longer than the view, so it is detached from the RecyclerView
        // when the view lifecycle ends.
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                binding.recyclerView.adapter = null
            }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(searchText: String, args: Bundle): SelectImageFragment {
            val fragment = SelectImageFragment()
            // This changes the caller's bundle in place rather than a copy.
            args.putString("ARG_SEARCH_TEXT", searchText)
            fragment.arguments = args
            return fragment
        }
    }
}
