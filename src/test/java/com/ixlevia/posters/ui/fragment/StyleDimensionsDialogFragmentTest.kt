package com.ixlevia.posters.ui.fragment

import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.layer.BackgroundLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.pageLayout
import testsupport.startBlankDesign
import testsupport.waitFor

/**
 * C1: the "+" menu's new design opens the size dialog, which lists the size categories App seeds into Room
 * style_dimensions and fills in the most recently used size; "create" with another size opens the editor on a
 * new blank style, one empty page of that size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StyleDimensionsDialogFragmentTest {
    @Test
    fun newDesignOpensAnEmptyPageOfTheChosenSize() {
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor(1) { null }
            main.findViewById<View>(R.id.new_design).performClick()
            val root = waitFor(10) {
                (main.supportFragmentManager.findFragmentByTag(StyleDimensionsDialogFragment.tag) as DialogFragment?)?.view
            }
            assertNotNull("size dialog shown", root)
            val categories = root!!.findViewById<RecyclerView>(R.id.all_dimensions_recycler)
            // the recent sizes row and the seeded categories, less the two shown only in Russian
            assertEquals(9, waitFor(10) { categories.adapter?.itemCount?.takeIf { it >= 9 } })
            val width = root.findViewById<EditText>(R.id.width_edit)
            assertEquals("1080", waitFor(10) { width.text.toString().takeIf { it.isNotEmpty() } })

            width.setText("800")
            root.findViewById<EditText>(R.id.height_edit).setText("600")
            root.findViewById<View>(R.id.create_btn).performClick()
            val started = waitFor(10) { shadowOf(main).nextStartedActivity }
            assertEquals(EditorActivity::class.java.name, started!!.component!!.className)
            assertTrue(started.getBooleanExtra("IS_EMPTY_STYLE", false))
            val editor = Robolectric.buildActivity(EditorActivity::class.java, started).setup().visible().get()
            val page = waitFor(15) { pageLayout(editor.window.decorView)?.takeIf { it.stylePage != null && it.layers.isNotEmpty() } }
            assertNotNull("page shown", page)
            assertEquals(800 to 600, page!!.stylePage!!.width to page.stylePage!!.height)
            assertEquals(800f / 600, page.width.toFloat() / page.height, 0.01f)
            assertTrue(page.layers.all { it is BackgroundLayer })
        }
    }

    /** The new size's preview, recreated by the system (a turn) without the style it previews, closes. */
    @Test
    fun newSizePreviewRecreatedWithoutItsStyleCloses() {
        ContentServer.start().use {
            val editor = startBlankDesign()
            editor.get().supportFragmentManager.setFragmentResult(StyleDimensionsDialogFragment.RESULT,
                bundleOf("width" to "600", "height" to "800", "SHOW_NEW_SIZE_PREVIEW" to true))
            assertNotNull(waitFor(10) { editor.get().supportFragmentManager.findFragmentByTag(StyleDimensionsDialogFragment.tag) as? StyleNewSizeDialogFragment })
            editor.recreate()
            waitFor(2) { null }
            assertNull(editor.get().supportFragmentManager.findFragmentByTag(StyleDimensionsDialogFragment.tag))
        }
    }

    /** The new size's preview closed after its worker has drawn the preview, before the preview is shown: the editor goes on. */
    @Test
    fun newSizePreviewClosedBeforeItsPreviewIsShown() {
        ContentServer.start().use {
            val editor = startBlankDesign()
            val fm = editor.get().supportFragmentManager
            fm.setFragmentResult(StyleDimensionsDialogFragment.RESULT,
                bundleOf("width" to "600", "height" to "800", "SHOW_NEW_SIZE_PREVIEW" to true))
            fm.executePendingTransactions()
            val worker = { Thread.getAllStackTraces().values.any { s -> s.any { it.className == StyleNewSizeDialogFragment::class.java.name } } }
            repeat(300) { if (worker()) Thread.sleep(100) }
            (fm.findFragmentByTag(StyleDimensionsDialogFragment.tag) as StyleNewSizeDialogFragment).dismissNow()
            waitFor(1) { null }
            assertTrue(pageLayout(editor.get().window.decorView)?.stylePage != null)
        }
    }
}
