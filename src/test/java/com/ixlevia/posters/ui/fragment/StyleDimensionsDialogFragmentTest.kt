package com.ixlevia.posters.ui.fragment

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * C1 up to the key: the drawer's "new design" opens the size dialog, which lists the size categories App seeds
 * into Room style_dimensions and fills in the most recently used size. (Its "create" writes the new style's
 * descriptor, which needs the unlinked native key, so the test stops before it.)
 */
@RunWith(RobolectricTestRunner::class)
class StyleDimensionsDialogFragmentTest {
    private fun <T> waitFor(seconds: Int, get: () -> T?): T? {
        // counted in real sleeps: System.currentTimeMillis follows the sandbox's looper clock here
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(100)
        }
        return get()
    }

    @Test
    fun newDesignDialogShowsStoredSizes() {
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor(1) { null }
            main.onClick(View(main).apply { id = R.id.new_design })
            val root = waitFor(10) {
                (main.supportFragmentManager.findFragmentByTag(StyleDimensionsDialogFragment.tag) as DialogFragment?)?.view
            }
            assertNotNull("size dialog shown", root)
            val categories = root!!.findViewById<RecyclerView>(R.id.all_dimensions_recycler)
            // the recent sizes row and the seeded categories, less the two shown only in Russian
            assertEquals(9, waitFor(10) { categories.adapter?.itemCount?.takeIf { it >= 9 } })
            val width = root.findViewById<EditText>(R.id.width_edit)
            assertEquals("1080", waitFor(10) { width.text.toString().takeIf { it.isNotEmpty() } })
        }
    }
}
