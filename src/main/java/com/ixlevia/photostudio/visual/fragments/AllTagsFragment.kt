/*
 * Shows the full tag list as a wrapping flex layout and opens a tag's packages screen when one is
 * clicked. The content type comes from the fragment arguments or the host activity's intent and is
 * handed to TagSearchViewModel in onCreate, before the view observes the tag list. Filter text
 * goes to the view model; when filterLiveData emits, the adapter runs TagFilter with the view
 * model's matchesTag predicate and reports the counts back through onFilterResults. Clicks become
 * view model events, which the fragment consumes once and turns into a TagPackagesActivity launch
 * whose OK result is passed on to the host activity.
 */
package com.ixlevia.photostudio.visual.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import com.google.android.flexbox.FlexboxLayoutManager
import com.ixlevia.posters.R
import ui.binding.ListPanelBinding as AllTagsFragmentBinding
import ui.binding.TextViewBinding as ItemTagBinding
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.ViewBindingItem
import com.ixlevia.photostudio.utils.TextFormatter
import com.ixlevia.photostudio.utils.extensions.FilteredLiveData
import com.ixlevia.photostudio.utils.extensions.FragmentArgumentDelegate
import com.ixlevia.photostudio.utils.packs.PackType
import com.ixlevia.photostudio.visual.activities.TagPackagesActivity
import com.ixlevia.photostudio.visual.viewmodel.TagSearchViewModel
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.adapters.ItemFilter
import com.mikepenz.fastadapter.listeners.ItemFilterListener
import viewutil.viewBinding

class AllTagsFragment : Fragment(R.layout.all_tags_fragment) {
    companion object {
        const val TAG = "AllTagsFragment"
        const val SHOW_PACK_CONTINUE_ACTIONS = "SHOW_PACK_CONTINUE_ACTIONS"

        @JvmStatic
        fun createBundle(contentType: PackType?, showContinueActions: Boolean, dismissContentDialogOnSuccessfulDownload: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putBoolean(SHOW_PACK_CONTINUE_ACTIONS, showContinueActions)
            bundle.putBoolean("DISMISS_CONTENT_DIALOG_ON_SUCCESSFUL_DOWNLOAD", dismissContentDialogOnSuccessfulDownload)
            val key = when {
                PackType.isStickers(contentType) -> "FROM_STICKERS"
                PackType.isSmartEffects(contentType) -> "FROM_SMART_EFFECTS"
                PackType.isEffects(contentType) -> "FROM_EFFECTS"
                PackType.isPipEffects(contentType) -> "FROM_PIP_EFFECTS"
                PackType.isFrames(contentType) || PackType.isFramesBorder(contentType) -> "FROM_FRAMES_BORDER"
                PackType.isBrush(contentType) -> "FROM_BRUSH"
                else -> null
            }
            key?.let { bundle.putBoolean(it, true) }
            return bundle
        }

        @JvmStatic
        fun newInstance(contentType: PackType?, showContinueActions: Boolean, dismissContentDialogOnSuccessfulDownload: Boolean) = AllTagsFragment().apply {
            arguments = createBundle(contentType, showContinueActions, dismissContentDialogOnSuccessfulDownload)
        }

        @JvmStatic
        fun newInstance(showContinueActions: Boolean) = newInstance(null, showContinueActions, false)

        @JvmStatic
        fun newInstance(args: Bundle?) = AllTagsFragment().apply {
            arguments = args
        }
    }

    /**
     * Флаг, указывающий, нужно ли отображать действия продолжения для пакета
     */
    private val showContinueActions by FragmentArgumentDelegate(Boolean::class.javaObjectType, SHOW_PACK_CONTINUE_ACTIONS, false)

    /**
     * A flag counts as set if either the fragment arguments or the host activity's intent has it
     * true, so an activity opened with FROM_ extras configures this fragment without arguments.
     */
    private fun checkContentType(key: String) =
        arguments?.getBoolean(key, false) == true || activity?.intent?.getBooleanExtra(key, false) == true

    /**
     * The first true flag wins, so if both FROM_FRAMES and FROM_FRAMES_BORDER are true, the result
     * is frames.
     */
    private fun getContentTypeFromArgs(): PackType? {
        return when {
            checkContentType("FROM_STICKERS") -> PackType.stickers
            checkContentType("FROM_SMART_EFFECTS") -> PackType.smartEffects
            checkContentType("FROM_EFFECTS") -> PackType.effects
            checkContentType("FROM_FRAMES") -> PackType.frames
            checkContentType("FROM_FRAMES_BORDER") -> PackType.frames_border
            checkContentType("FROM_PIP_EFFECTS") -> PackType.pipEffects
            checkContentType("FROM_BRUSH") -> PackType.brush
            else -> null
        }
    }

    private val viewModel by viewModels<TagSearchViewModel>()

    private val binding by viewBinding(AllTagsFragmentBinding::bind)

    private val itemAdapter = ItemAdapter<TagItem>()
    private val fastAdapter = FastAdapter.with(itemAdapter)

    /**
     * Registered as a field initializer because the result API requires registration before the
     * fragment reaches STARTED. Only an OK result that carries data is forwarded, and it also
     * finishes the host activity; an OK result without data is ignored.
     */
    private val tagPackagesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.let { data ->
                requireActivity().setResult(Activity.RESULT_OK, data)
                requireActivity().finish()
            }
        }
    }

    // when a constraint matches nothing, the results of the last non-empty constraint are kept
    private class TagFilter(itemAdapter: ItemAdapter<TagItem>) : ItemFilter<TagItem, TagItem>(itemAdapter) {
        private var lastConstraint: CharSequence? = null

        /**
         * For example, if "flo" matches three tags, lastConstraint becomes "flo". A later "flox"
         * that matches none is filtered again with "flo", so the same three tags stay shown. An
         * empty or null constraint never replaces lastConstraint.
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            var results = super.performFiltering(constraint)
            if (results.values == null) return results
            var actualConstraint = constraint
            if (results.count == 0 && lastConstraint != null) {
                results = super.performFiltering(lastConstraint)
                actualConstraint = lastConstraint
            }

            if (actualConstraint != null && actualConstraint.isNotEmpty() && results.values is ArrayList<*>) {
                lastConstraint = actualConstraint
            }

            return results
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content type is set before the tag list is observed, so the first list emitted
        // already reflects it.
        viewModel.setContentType(getContentTypeFromArgs())
        // Installed once per fragment instance rather than per view, so the filter and click
        // handling survive view recreation.
        setupListAdaptor()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The title starts hidden and is shown only by the filter listener when a filter yields no
        // items.
        binding.title.visibility = View.GONE

        setupRecyclerView()

        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.getTags().observe(viewLifecycleOwner) { tags ->
            itemAdapter.set(tags.map { TagItem(it) }.toMutableList())
        }
        viewModel.filterLiveData.observe(viewLifecycleOwner) {
            itemAdapter.filter(it)
        }

        // Events already consumed are dropped before reaching onEvent.
        val eventLiveData = FilteredLiveData(viewModel.eventLiveData) { it.consume() }
        eventLiveData.observe(viewLifecycleOwner) { event ->
            onEvent(event.peekContent())
        }
    }

    private fun onEvent(event: TagSearchViewModel.TagSearchEvent) {
        when (event) {
            is TagSearchViewModel.TagSearchEvent.TagSelectedEvent -> onTagSelected(event.tag, event.contentType)
        }
    }

    private fun onTagSelected(tag: Tag, contentType: PackType?) {
        // Each FROM_ extra is written explicitly as true or false, so the target activity sees
        // exactly one type, or none when contentType is null.
        val intent = Intent(context, TagPackagesActivity::class.java)
                .putExtra("TAG", tag.id)
                .putExtra(SHOW_PACK_CONTINUE_ACTIONS, showContinueActions)
                .putExtra("FROM_STICKERS", PackType.isStickers(contentType))
                .putExtra("FROM_SMART_EFFECTS", PackType.isSmartEffects(contentType))
                .putExtra("FROM_EFFECTS", PackType.isEffects(contentType))
                .putExtra("FROM_FRAMES", PackType.isFrames(contentType))
                .putExtra("FROM_FRAMES_BORDER", PackType.isFramesBorder(contentType))
                .putExtra("FROM_PIP_EFFECTS", PackType.isPipEffects(contentType))
                .putExtra("FROM_BRUSH", PackType.isBrush(contentType))

        // Bundle merging replaces existing keys, so any matching extras on the host activity's
        // intent override the values set above.
        activity?.intent?.extras?.let { intent.putExtras(it) }

        tagPackagesLauncher.launch(intent)
    }

    private fun setupListAdaptor() {
        itemAdapter.itemFilter = TagFilter(itemAdapter)

        itemAdapter.itemFilter.apply {
            filterPredicate = { item, constraint ->
                viewModel.matchesTag(item.tagData, constraint)
            }

            itemFilterListener = object : ItemFilterListener<TagItem> {
                // Runs once a filter pass has finished and sends the count, with 0 for a null
                // result list, back to the view model.
                override fun itemsFiltered(constraint: CharSequence?, results: List<TagItem>?) {
                    binding.title.apply {
                        visibility = if (results.isNullOrEmpty()) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }

                    viewModel.onFilterResults(constraint, results?.size ?: 0)
                }

                override fun onReset() {
                    viewModel.onFilterFinished()

                    // hidden with post so that it happens after the already queued updates
                    binding.title.post {
                        binding.title.visibility = View.GONE
                    }
                }
            }
        }

        // Returning true marks the click as handled.
        fastAdapter.onClickListener = { _, _, item, _ ->
            viewModel.openTag(item.tagData)
            true
        }
    }

    private fun setupRecyclerView() {
        binding.list.apply {
            // FlexboxLayoutManager wraps the tag chips onto as many rows as they need.
            layoutManager = FlexboxLayoutManager(requireContext())
            adapter = fastAdapter
            (itemAnimator as DefaultItemAnimator).apply {
                supportsChangeAnimations = false
            }
        }
    }

    fun applyTagsFilter(filter: String) {
        // Only forwards the text to the view model; the list is filtered later, when
        // filterLiveData emits.
        viewModel.setFilterOrEmpty(filter)
    }

    class TagItem(val tagData: Tag) : ViewBindingItem<ItemTagBinding>(ItemTagBinding::inflate) {

        override fun bindItem(binding: ItemTagBinding, payloads: List<Any>) {
            // The label is the display name passed through TextFormatter rather than the raw
            // string.
            binding.root.text = TextFormatter.format(tagData.displayName)
        }
    }
}
