/*
 * Runs a four-step generation wizard inside one fragment container: photos, then texts, then a
 * description, then a style screen. Each tap on the toolbar's next action copies the current
 * step's data into the activity's own lists or string and then replaces the container with the
 * next step. Because of this, values survive after later fragments replace earlier ones. The first
 * step has no back-stack entry, so toolbar Up pops steps until none remain and then closes the
 * activity, while the system back button closes it at once. The final step receives all collected
 * data through its factory, and the next action is hidden there.
 */
package com.ixlevia.posters.ui.activity

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.binding.ActivityStyleGenerationBinding
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.fragment.AddPhotoGenerationFragment
import com.ixlevia.posters.ui.fragment.AddTextGenerationFragment
import com.ixlevia.posters.ui.fragment.StyleGenerationFragment
import com.ixlevia.posters.ui.fragment.TextToImageGenerationFragment

class StyleGenerationActivity : AppCompatActivity() {
    /**
     * Filled from the photo step when next is tapped; it is cleared before the refill, so going
     * back and forward again replaces the photos instead of appending to them.
     */
    private val photoUris = mutableListOf<Uri>()
    private val texts = mutableListOf<String>()
    private var description = ""

    private lateinit var binding: ActivityStyleGenerationBinding

    /**
     * Returns whichever fragment currently fills the container, or null before the first
     * transaction has run.
     */
    private fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.fragmentLayout)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.appBar.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_back)
            setTitle(R.string.generation)
        }
    }

    /**
     * The tag is what onOptionsItemSelected matches to choose the next step, so it must equal the
     * strings used in that when block.
     */
    private fun showFragment(fragment: Fragment, tag: String, addToBackStack: Boolean = true) {
        supportFragmentManager.beginTransaction().apply {
            if (addToBackStack) {
                addToBackStack(null)
            }
            replace(R.id.fragmentLayout, fragment, tag)
            commit()
        }
    }

    /**
     * Closes the whole wizard even when steps are on the back stack; only toolbar Up steps back
     * one screen.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStyleGenerationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        // Kept off the back stack so this screen is the root; Up from here finds a count of zero
        // and finishes.
        showFragment(AddPhotoGenerationFragment(), "AddPhotoGenerationFragment", addToBackStack = false)
        App.getInstance().sessionStore = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.generation_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // For example, on the style screen the count is 3 (text, description and style
                // entries), so Up pops back to the description step and shows next again, which
                // was hidden on arrival at the style screen.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                    binding.appBar.toolbar.menu.findItem(R.id.menu_action_next).isVisible = true
                } else {
                    finish()
                }
            }
            R.id.menu_action_next -> {
                // Dispatches on the tag of the fragment now shown; an unknown or null tag makes
                // next do nothing.
                when (supportFragmentManager.findFragmentById(R.id.fragmentLayout)?.tag) {
                    "AddPhotoGenerationFragment" -> {
                        (getCurrentFragment() as? AddPhotoGenerationFragment)?.getPhotosList()?.let { list ->
                            photoUris.clear()
                            photoUris += list
                        }
                        showFragment(AddTextGenerationFragment(), "AddTextGenerationFragment")
                    }
                    "AddTextGenerationFragment" -> {
                        (getCurrentFragment() as? AddTextGenerationFragment)?.getTextsList()?.let { list ->
                            texts.clear()
                            texts += list
                        }
                        showFragment(TextToImageGenerationFragment(), "TextToImageGenerationFragment")
                    }
                    "TextToImageGenerationFragment" -> {
                        (getCurrentFragment() as? TextToImageGenerationFragment)?.description?.let {
                            description = it
                        }
                        // If a step's getter returned null, the value kept from an earlier pass,
                        // or the empty default, is passed on instead.
                        showFragment(StyleGenerationFragment.newInstance(photoUris, texts, description), "StyleGenerationFragment")
                        binding.appBar.toolbar.menu.findItem(R.id.menu_action_next).isVisible = false
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
