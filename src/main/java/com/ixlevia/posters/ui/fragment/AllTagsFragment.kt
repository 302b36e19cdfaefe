/*
 * Shows the tags that belong to at least one pack the packs store can resolve, lets the user
 * filter them from a toolbar search field, and forwards a tapped tag to the host context.
 * observeTags fills tagsList from PackRepository, and onQueryTextChange filters that list. Each
 * query is compared with the previous one, and search terms that ended with no match are collected
 * in notExistTags. Those terms are sent to Statistics and cleared when the search view closes, a
 * tag is tapped, the back key is released or the toolbar up arrow is used. The vertical scroll
 * offset is saved in the instance state and restored after the view is rebuilt.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import app.binding.TagsScreenBinding as FragmentAllTagsBinding
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.visual.components.TagLayout
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.tintToolbar
import app.context.StudioLib
import viewutil.viewBinding

class AllTagsFragment : Fragment(R.layout.fragment_all_tags), SearchView.OnQueryTextListener,
    SearchView.OnCloseListener, View.OnKeyListener {

    private val binding by viewBinding(FragmentAllTagsBinding::bind)

    /**
     * Full tag list shown when no filter applies; while it is null, query changes only return true
     * and change nothing.
     */
    private var tagsList: List<Tag>? = null
    /**
     * Search terms judged to have matched nothing; emptied each time they are reported to
     * Statistics.
     */
    private val notExistTags = ArrayList<String>()
    /**
     * Query from the previous onQueryTextChange call, compared with the new one to detect that
     * characters were deleted.
     */
    private var oldSearchText: String = ""
    /**
     * Search view from the inflated menu; while it is null, needToSendTags works with an empty
     * query.
     */
    private var menuSearchView: SearchView? = null

    private fun setupActionBar() {
        val toolBar = binding.appBar.toolbar

        toolBar.tintToolbar()

        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(binding.appBar.toolbar)
        activity.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_back)
            // The options menu, and with it the search view, is enabled only when a support action
            // bar exists.
            setHasOptionsMenu(true)
        }

        // The up arrow reports pending terms before the activity finishes, since onClose will not
        // run after that.
        binding.appBar.toolbar.setNavigationOnClickListener {
            needToSendTags()
            requireActivity().finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search_menu, menu)
        menuSearchView = (menu.findItem(R.id.searchView).actionView as SearchView).apply {
            setOnQueryTextListener(this@AllTagsFragment)
            queryHint = getString(R.string.search_tag_hint)
            setOnCloseListener(this@AllTagsFragment)
            // When the search field loses focus, the root view takes focus back so its key
            // listener receives the back key again.
            setOnQueryTextFocusChangeListener { _: View, hasFocus: Boolean ->
                if (hasFocus) return@setOnQueryTextFocusChangeListener
                binding.root.requestFocus()
            }
        }
    }

    private fun changeActionBarTitle() {
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.supportActionBar?.setTitle(R.string.all_tags)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // super inflates the layout given to the constructor; the root is made focusable and
        // focused so onKey can see key events.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        rootView?.apply {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener(this@AllTagsFragment)
        }
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false leaves every menu item, including home, to other handlers.
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupActionBar()
        changeActionBarTitle()
        observeTags()
        // Tag clicks are forwarded only when the context implements TagLayout.TagClickListener;
        // pending terms are reported first.
        if (context is TagLayout.TagClickListener) {
            binding.tagLayout.setTagClickListener(object : TagLayout.TagClickListener {
                override fun onTagClick(tag: Tag, categoryName: String?) {
                    needToSendTags()
                    (context as TagLayout.TagClickListener).onTagClick(tag, categoryName)
                }

                override fun onTagLongClick(tag: Tag, categoryName: String?) = Unit
            })
        }
        savedInstanceState?.apply {
            // The scroll is posted with a 100 ms delay rather than applied at once, and 0 is used
            // if no offset was saved.
            val scrollYPosition = getInt(SCROLL_POSITION, 0)
            binding.scrollView.postDelayed({
                binding.scrollView.scrollTo(0, scrollYPosition)  //scroll to scroll position
            }, 100)

        }

    }

    /**
     * Submitting is not handled here; false leaves it to the SearchView.
     */
    override fun onQueryTextSubmit(query: String?) = false

    override fun onQueryTextChange(newText: String?): Boolean {
        tagsList?.let { tags ->
            if (newText != null) {
                val list: List<Tag> = tags.filter { tag -> tag.displayName.contains(newText, true) }
                // A term is considered only when the query got shorter than the previous non-empty
                // one that is not already recorded.
                if (oldSearchText.isNotEmpty() && !notExistTags.contains(oldSearchText)) {
                    if (oldSearchText.length > newText.length) {
                        if (newText.isNotEmpty() || binding.tagLayout.tagsCount != 0) {
                            // With a non-empty query or visible tags, the previous term is
                            // recorded only if the shortened query matches no tag either.
                            if (list.isEmpty()) {
                                if (oldSearchText.substring(0, newText.length - 1) != newText) notExistTags.add(
                                    oldSearchText
                                )
                            }
                        } else {
                            // Reached when the query was cleared to empty while no tags are shown;
                            // for example, old "abc" and new "" with tagsCount 0 records "abc".
                            notExistTags.add(oldSearchText)
                        }
                    }
                }
                // An empty query keeps every tag, since contains("") is true, so clearing the
                // field shows the full list.
                oldSearchText = newText
                binding.tagLayout.setTags(list)
            } else {
                // A null query shows the full list and records any non-empty previous term without
                // further checks.
                binding.tagLayout.setTags(tagsList)
                if (oldSearchText.isNotEmpty()) {
                    notExistTags.add(oldSearchText)
                    oldSearchText = ""
                }
            }
        }

        return true
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
            // Returning false after reporting lets the back press continue to its normal handling.
            needToSendTags()
        }
        return false
    }

    /**
     * Returning false lets the SearchView carry out its own close after the terms are reported.
     */
    override fun onClose() = false.also {
        if (notExistTags.isNotEmpty()) {
            Statistics.logNotExistTags(notExistTags)
            notExistTags.clear()
        }
    }


    // Collects the current query as a not-existing tag when it matches nothing, then reports the collected tags.
    private fun needToSendTags() {
        // The live query is read here instead of oldSearchText, and the recorded value is this
        // current query.
        val text = (menuSearchView?.query ?: "").toString()
        val list = tagsList?.filter { tag -> tag.displayName.contains(text, true) }
        // Same gate as in onQueryTextChange, but without the check that the query got shorter.
        if (oldSearchText.isNotEmpty() && !notExistTags.contains(oldSearchText)) {
            if (text.isNotEmpty() || binding.tagLayout.tagsCount != 0) {
                if (list != null) {
                    if (list.isEmpty()) {
                        if (oldSearchText.substring(0, text.length - 1) != text)
                            notExistTags.add((menuSearchView?.query ?: "").toString())
                    }
                }
            } else {
                notExistTags.add((menuSearchView?.query ?: "").toString())
            }
        }
        if (notExistTags.isNotEmpty()) {
            Statistics.logNotExistTags(notExistTags)
            notExistTags.clear()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the vertical offset is kept; the search query is not saved here.
        outState.putInt(SCROLL_POSITION, binding.scrollView.scrollY)
    }

    private fun observeTags() {
        val packsStore = StudioLib.getPacksStore()
        PackRepository.getInstance().observe(this) { tags ->
            val newTags = tags.filter { tag ->
                tag.packs.filter { packsStore.getPack(it) != null }.isNotEmpty()
            }
            tagsList = newTags
            // Each delivery shows the unfiltered list, replacing any filter that is active.
            binding.tagLayout.setTags(tagsList)
        }
    }


    companion object {
        private const val SCROLL_POSITION = "SCROLL_POSITION"
        const val TAG = "TagsFragment"

        fun newInstance() = AllTagsFragment()
    }
}
