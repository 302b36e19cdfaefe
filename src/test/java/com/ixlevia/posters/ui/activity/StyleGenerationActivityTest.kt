package com.ixlevia.posters.ui.activity

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import androidx.appcompat.widget.Toolbar
import com.ixlevia.posters.ui.fragment.StyleGenerationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * G1: the debug screen opens the generation wizard, whose Next leads through the photo and text steps
 * to the generation page.
 */
@RunWith(RobolectricTestRunner::class)
class StyleGenerationActivityTest {
    @Test
    fun nextLeadsThroughTheWizardToTheGenerationPage() {
        ContentServer.start().use {
            val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
            debug.findViewById<View>(R.id.push_test9).performClick()
            val started = shadowOf(debug).nextStartedActivity
            val wizard = Robolectric.buildActivity(StyleGenerationActivity::class.java, started).setup().visible().get()
            repeat(3) {
                shadowOf(wizard).clickMenuItem(R.id.menu_action_next)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The last step holds the Generate button and an empty grid, and no further Next.
            val page = wizard.supportFragmentManager.findFragmentById(R.id.fragmentLayout)!!
            assertTrue(page is StyleGenerationFragment)
            assertEquals(View.VISIBLE, page.requireView().findViewById<Button>(R.id.generateButton).visibility)
            assertEquals(0, page.requireView().findViewById<RecyclerView>(R.id.stylesList).adapter!!.itemCount)
            assertFalse(wizard.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_action_next).isVisible)
            // Generate itself is not run here: its task creates the style id through
            // CustomStyleBuilder.writeDescriptorJson, which needs the native content key
            // (NDKBridge.getKey), not part of this build.
        }
    }
}
