/*
 * Hosts the tag-adding fragment. It first applies an optional theme taken from the arguments
 * bundle, then inflates the layout, then passes that same bundle, or an empty one if there is
 * none, to the fragment.
 */
package com.ixlevia.pixabay

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixlevia.pixabay.fragment.AddTagFragment
import com.ixlevia.posters.R

/**
 * Activity that hosts [AddTagFragment]
 */
class AddTagActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val argsBundle = intent.getBundleExtra(EXTRA_ARGS)
        // -1 means no theme was given. setTheme has to run before setContentView, or the inflated
        // layout will not use the theme.
        val backgroundTheme = argsBundle?.getInt("ARG_THEME_ID", -1) ?: -1
        if (backgroundTheme != -1) {
            setTheme(backgroundTheme)
        }

        setContentView(R.layout.activity_add_tag)

        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores the existing fragment and replacing it would throw that instance away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, AddTagFragment.create(argsBundle ?: Bundle()))
                .commitNow()
        }
    }

    companion object {
        /**
         * Intent extra key for the arguments bundle
         */
        const val EXTRA_ARGS = "EXTRA_ARGS"
    }
}
