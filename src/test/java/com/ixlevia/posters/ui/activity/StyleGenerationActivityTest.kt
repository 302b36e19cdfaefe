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
import ai.selmevio.client.KvadAI
import android.view.ViewGroup
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.view.StylePageLayout
import testsupport.BackendStub
import testsupport.idleUntil
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * G1: the debug screen opens the generation wizard, whose Next leads through the photo and text steps
 * to the generation page; Generate writes a new style around the image the backend stand-in makes
 * from the prompt, and the style opens from its preview in the editor.
 */
@RunWith(RobolectricTestRunner::class)
// Real glyph metrics: the task sizes the texts by growing the font until its layout fills the area.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StyleGenerationActivityTest {
    private fun View.pageLayout(): StylePageLayout? = this as? StylePageLayout
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).pageLayout() } }

    @Test
    fun generatedStyleOpensInTheEditor() {
        // The grid sizes its cells from the activity's display (Context.getDisplay), which Robolectric
        // gives only to activities created with their own context.
        System.setProperty("robolectric.createActivityContexts", "true")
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

            // Generate: the task writes a new style, its background from the backend stand-in.
            KvadAI.init("test-account", "test-project", "test-key", BackendStub.baseUrl)
            val grid = page.requireView().findViewById<RecyclerView>(R.id.stylesList)
            page.requireView().findViewById<Button>(R.id.generateButton).performClick()
            idleUntil(60_000) { grid.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
            grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val preview = page.parentFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) as StylePreviewDialogFragment
            preview.requireView().findViewById<View>(R.id.useTemplateBtn).performClick()
            val editorIntent = shadowOf(wizard).nextStartedActivity
            assertEquals(EditorActivity::class.java.name, editorIntent.component!!.className)
            val editor = Robolectric.buildActivity(EditorActivity::class.java, editorIntent).setup().visible().get()
            var layout: StylePageLayout? = null
            idleUntil { layout = editor.window.decorView.pageLayout()?.takeIf { it.layers.isNotEmpty() }; layout != null }
            // The page has the generated image's portrait size, the image as its photo and the greeting texts.
            assertEquals(768 to 1024, layout!!.stylePage!!.width to layout!!.stylePage!!.height)
            assertTrue(layout!!.layers.any { it is PhotoLayer && (it.style as StyleFile).name == "background.jpg" })
            assertTrue(layout!!.layers.any { it is StyleTextLayer<*> })
        }
    }
}
