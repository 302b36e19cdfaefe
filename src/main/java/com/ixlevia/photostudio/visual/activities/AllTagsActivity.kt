/*
 * Shows a tag list with a search field that opens from a toolbar item, and passes back a tag id
 * chosen in a screen started from here. Each keystroke in the search field goes to applyTagsFilter
 * of the hosted AllTagsFragment. Back first closes an open search, then leaves the screen. A child
 * screen that returns RESULT_OK stores its "id" in resultId and closes this screen, and finish
 * then puts that id into the result for the caller.
 */
package com.ixlevia.photostudio.visual.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import ui.binding.FragmentSearchBinding as ActivityAllTagsBinding
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.ThemeManager
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.photostudio.visual.fragments.AllTagsFragment
import app.context.StudioLib
import com.ixlevia.posters.R

class AllTagsActivity : AppCompatActivity() {
    private val createdTime = System.currentTimeMillis()
    /**
     * Holds -1 until onActivityResult reads an id from a child screen; finish checks it to decide
     * whether to attach result data.
     */
    private var resultId = -1
    private val binding by ActivityViewBinding(this, ActivityAllTagsBinding::inflate)

    private fun setupBackCallback() {
        // Passing this as the lifecycle owner ties the callback to the activity, so it is removed
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this) {
            handleBackPressed()
        }
    }

    private fun handleBackPressed() {
        // an open search view is closed first, otherwise the screen is left
        if (binding.contentLayout.isVisible) {
            // Clearing the text fires the watcher with "", which hides the clear button and resets
            // the fragment filter before the panel is hidden.
            binding.searchInput.text.clear()
            binding.contentLayout.isGone = true
            // Rebuilding the menu runs onPrepareOptionsMenu, which shows the search item again now
            // that the panel is gone.
            invalidateOptionsMenu()
        } else {
            finish()
        }
    }

    private fun hideKeyboard() {
        binding.run {
            if (searchInput.isFocused) {
                searchInput.clearFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
            }
        }
    }

    /**
     * Runs on every edit, so typing "ab" filters with "a" and then "ab". The fragment is looked up
     * in the container each time rather than kept in a field.
     */
    private fun onSearchTextChanged(newText: String): Boolean {
        binding.clearButton.isVisible = newText.isNotEmpty()
        binding.fragmentContainer.getFragment<AllTagsFragment>().applyTagsFilter(newText)
        return true
    }

    private fun clearSearchText(view: View) {
        binding.searchInput.text.clear()
    }

    private fun setupSearchView() {
        binding.run {
            clearButton.isGone = true
            clearButton.setOnClickListener(::clearSearchText)
            searchInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    onSearchTextChanged(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            setTitle(R.string.t_tags)
        }
    }

    private fun showKeyboard() {
        // The keyboard is requested only if the field actually took focus.
        if (binding.searchInput.requestFocus()) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.searchInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onPause() {
        // Tracking stops before super.onPause and starts after super.onResume, so it covers only
        // the time the screen is in the foreground.
        ActivityTracker.stopTracking(this)
        ActivityTracker.onActivityPaused(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ActivityTracker.startTracking(this)
        ActivityTracker.onActivityResumed(this)
    }

    override fun finish() {
        // hand the chosen id back to the caller
        if (resultId != -1) {
            // The remote-config flag is reset only when a tag id is actually returned.
            StudioLib.getRemoteConfig().setBoolean("IS_LAST_CATEGORY_FAVORITE", false)
            val data = Intent()
            data.putExtra("id", resultId)
            setResult(RESULT_OK, data)
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result also closes this screen. If the child sent id 7, finish replaces the plain
        // OK result with an Intent holding "id" = 7. Without data, resultId stays -1 and the
        // caller gets OK with no extras.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                resultId = data.getIntExtra("id", -1)
            }
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applyCurrentTheme(this)
        CommonUtils.lockOrientation(this)
        setupToolbar()
        setupSearchView()
        setupBackCallback()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_all_tags, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                hideKeyboard()
                // Going through the dispatcher means the toolbar arrow behaves like Back, so an
                // open search is closed before the screen is left.
                onBackPressedDispatcher.onBackPressed()
                return true
            }

            R.id.id_menu_search -> {
                // The menu is rebuilt after the panel is shown, so onPrepareOptionsMenu hides the
                // search item while searching.
                binding.contentLayout.visibility = View.VISIBLE
                showKeyboard()
                invalidateOptionsMenu()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val searchItem = menu.findItem(R.id.id_menu_search)
        searchItem?.isVisible = !binding.contentLayout.isVisible
        return super.onPrepareOptionsMenu(menu)
    }
}
