/*
 * Implements a keyword search screen for style packs: a text field drives the view model's keyword
 * search, whose results fill a list, and choosing a keyword replaces that list with a grid
 * fragment of the matching packs on the back stack. Text edits, focus changes, the keyboard search
 * action and Back all move between two states, list visible or grid shown, and keep the keyboard,
 * clear button and no-result label in step. Clicking a pack opens a preview or a photo picker
 * before the editor, and long-pressing toggles a favourite and posts an event that refreshes the
 * grid.
 */
package com.ixlevia.posters.ui.activity

import app.ui.adapters.KeywordListAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.CommonUtils as NetworkUtils
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import app.binding.SearchBinding as ActivitySearchBinding
import com.ixlevia.posters.ui.fragment.GeneralStyleGridFragment
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.viewmodel.KeywordSearchViewModel
import events.FavouritesChangedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.context.StudioLib

class SearchActivity : BaseActivity(), KeywordListAdapter.KeywordListener, View.OnClickListener,
    View.OnLongClickListener {
    /**
     * Cleared by beforeTextChanged when an edit touches the protected category suffix;
     * onTextChanged then undoes the edit instead of searching, and sets it true again.
     */
    private var searchEnabled = true
    /**
     * Text from before a blocked edit, which onTextChanged writes back; empty at all other times.
     */
    private var lastKeyword: String = ""

    private val adapter = KeywordListAdapter(this)
    private val viewModel by viewModels<KeywordSearchViewModel>()
    private val binding by ActivityViewBinding(this, ActivitySearchBinding::inflate)
    /**
     * The picker callback receives only URIs, so onClick stores the pack id here before starting
     * the pick.
     */
    private var pendingPackId: Int = 0
    /**
     * The first returned URI is used, or null when the list is empty, and openEditorWithPhoto
     * receives it as is.
     */
    private val photoPicker = PickPictureHandler(this, REQUEST_TAKE_PHOTO_STYLE) { uris ->
        openEditorWithPhoto(pendingPackId, uris.firstOrNull())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.apply {
            stylesList.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = this@SearchActivity.adapter
            }
            textInput.apply {
                requestFocus()
                showSoftKeyboard(this)
            }
        }

        viewModel.results.observe(this) { keywords ->
            submitList(keywords)
        }


        // A missing extra becomes an empty SKU, so keyword loading always runs.
        val categorySku = intent.getStringExtra("categorySku")
        viewModel.loadKeywordsForSku(categorySku ?: "")
        // Searches with whatever text the field already holds, so a restored query gives results
        // at once.
        viewModel.search(binding.textInput.text.toString())

        setupListeners()
        // A non-empty back stack means a grid fragment was restored, so the list is hidden and the
        // field unfocused to match it.
        if (supportFragmentManager.backStackEntryCount != 0) {
            binding.apply {
                stylesList.visibility = View.GONE
                textInput.clearFocus()
            }
        }
    }

    private fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm = ContextCompat.getSystemService(this, InputMethodManager::class.java)
            imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun submitList(styleIds: List<Pair<String, Int>>) {
        adapter.setKeywords(styleIds)
    }

    /**
     * The clicked view's id serves as the pack id; the connection is checked before any branch.
     */
    override fun onClick(v: View) {
        if (!NetworkUtils.isInternetAvailable(this)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }

        val packId = v.id
        val packsStore = StudioLib.getPacksStore()
        // Packs of this type go through the photo picker and openEditorWithPhoto, not the preview
        // dialog.
        if (packsStore.isPackOfType(packId, 18)) {
            pendingPackId = packId
            photoPicker.pick()
            return
        }

        val firstChoiceParam = Statistics.getFirstChoiceParam(intent)
        val packs = packsStore.getPack(packId)
        val bg = packs.getSku()
        StylePreviewDialogFragment.newInstance(v.id, firstChoiceParam?.name, bg) {
            EditorActivity.start(this, v.id, v, null, bg, firstChoiceParam)
        }.show(supportFragmentManager, StylePreviewDialogFragment.TAG)
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    override fun onLongClick(view: View): Boolean {
        val packId: Int = view.id
        toggleFavourite(packId)
        return true
    }

    private fun toggleFavourite(packId: Int) {
        if (App.requireFavoritesStore().getFlag(packId)) {
            App.requireFavoritesStore().removeFlag(packId)
            this.showToast(R.string.style_removed_from_favorites)
        } else {
            App.requireFavoritesStore().setFlag(packId, true)
            this.showToast(R.string.style_added_to_favorites)
        }
        // Other subscribers, including onFavouritesChangedEvent, refresh their favourite marks
        // from this event.
        EventBus.getDefault().post(FavouritesChangedEvent())
    }

    private fun hideKeyboard() {
        // The keyboard is hidden through the focused view's window token; with no focused view
        // this does nothing.
        val view: View? = this.currentFocus
        view?.let {
            val imm = ContextCompat.getSystemService(this, InputMethodManager::class.java)
            imm?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Called by EventBus for each posted FavouritesChangedEvent while this activity is registered;
     * it only acts when the grid fragment is in the container.
     */
    @Subscribe
    fun onFavouritesChangedEvent(event: FavouritesChangedEvent) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.stylesFragmentLayout)
        if (currentFragment is GeneralStyleGridFragment) {
            currentFragment.updateFavoritesStatus()
        }
    }

    private fun showStylesFragment(keyword: String, packIds: List<Int>) {
        // Runs before clearFocus, since hideKeyboard needs the focused view to find the window
        // token.
        hideKeyboard()
        binding.apply {
            stylesList.visibility = View.GONE
            textInput.apply {
                // Setting the text fires the TextWatcher, and clearFocus then fires the focus
                // listener's lost-focus branch.
                setText(keyword)
                clearFocus()
            }
        }
        viewModel.saveKeyword(keyword)

        val fragment = GeneralStyleGridFragment.newInstanceWithPacks(packIds)
        // Added to the back stack so Back pops the grid and brings the keyword list back.
        supportFragmentManager.beginTransaction()
            .replace(R.id.stylesFragmentLayout, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun setupListeners() {
        // Слушатель стека фрагментов
        supportFragmentManager.addOnBackStackChangedListener { goBack() }

        binding.apply {
            backButton.setOnClickListener {
                viewModel.recordSearch(textInput.text.toString())
                onBackPressed()
            }
            removeButton.setOnClickListener {
                it.visibility = View.GONE
                noResultText.visibility = View.GONE
                viewModel.recordSearch(textInput.text.toString())
                textInput.setText("")
            }

            textInput.apply {
                // With focus, the list visible means the list only needs a fresh search, and the
                // list hidden means a grid is shown and is popped. Without focus, the no-result
                // label appears only when there is text and the view model returns null or no pack
                // ids for it.
                setOnFocusChangeListener { _, hasFocus ->
                    val hasText = text.isNotEmpty()
                    removeButton.visibility = if (hasFocus && hasText) View.VISIBLE else View.GONE

                    if (hasFocus) {
                        noResultText.visibility = View.GONE
                        if (stylesList.visibility == View.VISIBLE) {
                            viewModel.search(text.toString())
                        } else {
                            supportFragmentManager.popBackStack()
                            stylesList.visibility = View.VISIBLE
                        }
                    } else {
                        val suggestions = if (hasText) viewModel.getPackIdsForKeyword(text.toString()) else null
                        noResultText.visibility =
                            if (hasText && suggestions.isNullOrEmpty()) View.VISIBLE else View.GONE
                    }
                }
                // The search action normalizes the query and writes it back, which fires the
                // TextWatcher's search. With no matching packs it records the query, clears
                // results and drops focus; otherwise it opens the grid. Returning false for other
                // actions leaves them to default handling.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        val normalizedQuery = viewModel.normalizeKeyword(text.toString())
                        text = Editable.Factory.getInstance().newEditable(normalizedQuery)
                        val suggestions = viewModel.getPackIdsForKeyword(normalizedQuery)
                        if (suggestions.isNullOrEmpty()) {
                            viewModel.recordSearch(normalizedQuery)
                            viewModel.clearResults()
                            noResultText.visibility = View.VISIBLE
                            hideKeyboard()
                            clearFocus()
                        } else {
                            showStylesFragment(normalizedQuery, suggestions)
                        }
                        true
                    } else {
                        false
                    }
                }

                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                        val otherCatSuffix = viewModel.otherCategorySuffix
                        // Blocks deletions that start at or after the suffix start, and insertions
                        // that start after it. With the suffix at index 5, deleting one character
                        // at 7 (count 1, after 0) is blocked, and so is typing at 6 (count 0,
                        // after 1). Typing at exactly 5 is allowed, as is a replacement where
                        // count equals after.
                        if (s.contains(otherCatSuffix)) {
                            val otherCatIndex = s.indexOf(otherCatSuffix)
                            if (start >= otherCatIndex && count > after
                                || start > otherCatIndex && count < after) {
                                searchEnabled = false

                                lastKeyword = s.toString()
                            }
                        }
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (searchEnabled) {
                            viewModel.search(s.toString())
                            removeButton.visibility = if (textInput.text.isNotEmpty()) View.VISIBLE else View.GONE
                        } else {
                            // The listener is removed before setText, or the restore would
                            // re-enter this watcher.
                            textInput.removeTextChangedListener(this)
                            textInput.setText(lastKeyword)
                            // Deleting one character at 7 gives before 1 and count 0, so the
                            // cursor goes to 8, behind the restored character; an insertion at 6
                            // returns it to 6.
                            textInput.setSelection(if (before >= count) start + 1 else start)
                            searchEnabled = true

                            lastKeyword = ""
                            textInput.addTextChangedListener(this)
                        }
                    }

                    override fun afterTextChanged(s: Editable) {}
                })
            }
        }
    }

    override fun onKeywordSelected(keyword: String) {
        binding.textInput.apply {
            setText(keyword)
            // The cursor goes to the end, and setText has already run the search through the
            // TextWatcher.
            setSelection(length())
        }
    }

    override fun onKeywordSearched(keyword: String) {
        // A null result does nothing; an empty list still opens the grid.
        val packIds = viewModel.getPackIdsForKeyword(keyword) ?: return
        showStylesFragment(keyword, packIds)
    }

    override fun onBackPressed() {
        viewModel.recordSearch(binding.textInput.text.toString())
        // A visible list means no grid is shown, so Back leaves the screen.
        if (binding.stylesList.isVisible) {
            finish()
            return
        }
        // The list is made visible before requestFocus, so the focus listener takes its search
        // branch instead of popping the back stack itself; super.onBackPressed then pops the grid.
        binding.stylesList.visibility = View.VISIBLE

        binding.textInput.apply {
            requestFocus()
            showSoftKeyboard(this)
            setSelection(length())
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        val currentFragment =
            supportFragmentManager.findFragmentById(R.id.stylesFragmentLayout)

        // Whenever the container does not hold the grid, the tracker is told the styles are
        // hidden, because the back stack listener does not run on resume.
        if (currentFragment !is GeneralStyleGridFragment) ActivityTracker.onStylesHidden(this)
    }

    private fun openEditorWithPhoto(packId: Int, selectedPhoto: Uri?) {
        // The connection is checked again, because it may have dropped while the picker was open.
        if (!NetworkUtils.isInternetAvailable(this)) {
            AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this)
            return
        }

        val pack = StudioLib.getPacksStore().getPack(packId)
        // Only an AppPackage opens the editor; other pack types do nothing. The photo URI may be
        // null.
        if (pack is AppPackage) {
            startActivity(
                Intent(this, EditorActivity::class.java)
                    .putExtra("PACK_ID", packId)
                    .putExtra("SELECTED_PHOTO_PATH", selectedPhoto)
            )
        }
    }

    private fun goBack() {
        // Called after each back stack change: the last fragment in the manager's list decides
        // whether the tracker hears the styles are shown or hidden.
        val lastFragment = supportFragmentManager.fragments.lastOrNull()

        if (lastFragment is GeneralStyleGridFragment) ActivityTracker.onStylesShown(this)
        else ActivityTracker.onStylesHidden(this)
    }

    companion object {
        private const val REQUEST_TAKE_PHOTO_STYLE = 109
    }
}
