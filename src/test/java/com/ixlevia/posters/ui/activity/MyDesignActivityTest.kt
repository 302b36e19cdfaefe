package com.ixlevia.posters.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.utils.PosterPackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testsupport.ExternalStorageDocuments
import testsupport.pageLayout
import testsupport.waitFor
import java.io.File

/**
 * C5 and B7: a new design with a shape added is kept among the custom styles when the editor is left (auto-save);
 * My designs lists it with its preview, opens it again with the shape, copies it, removes the copy and moves the
 * designs into a folder the user makes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class MyDesignActivityTest {
    /** Opens the editor on [intent] from [from], sees the shape on its page and returns. */
    private fun editorWithShape(intent: Intent, from: ActivityController<*>) {
        from.pause().stop()
        val editor = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().visible()
        assertNotNull("shape shown", waitFor(15) { pageLayout(editor.get().window.decorView)?.layers?.firstOrNull { it is ShapeLayer } })
        editor.pause().stop().destroy()
        from.restart().resume()
    }

    private fun designIds() = (StudioLib.getPacksStore() as PosterPackManager).customStyle.map { it.packId }.sorted()

    @Test
    fun editedDesignIsKeptAndManagedInMyDesigns() {
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor(1) { null }
            main.findViewById<View>(R.id.new_design).performClick()
            waitFor(10) { (main.supportFragmentManager.findFragmentByTag(StyleDimensionsDialogFragment.tag) as DialogFragment?)?.view }!!
                .findViewById<View>(R.id.create_btn).performClick()
            val started = waitFor(10) { shadowOf(main).nextStartedActivity }!!
            val designId = started.getIntExtra("PACK_ID", 0)
            val editor = Robolectric.buildActivity(EditorActivity::class.java, started).setup().visible().get()
            val page = waitFor(15) { pageLayout(editor.window.decorView)?.takeIf { it.stylePage != null && it.layers.isNotEmpty() } }!!
            editor.findViewById<View>(R.id.add_rectangle).performClick()
            assertNotNull("shape added", waitFor(10) { page.layers.firstOrNull { it is ShapeLayer } })
            // back closes the help and the shape's panel, clears the selection, then saves and leaves
            repeat(6) { if (!editor.isFinishing) { editor.onBackPressed(); waitFor(3) { editor.isFinishing.takeIf { it } } } }
            assertTrue("editor left", waitFor(20) { editor.isFinishing.takeIf { it } } == true)

            main.onClick(View(main).apply { id = R.id.my_designs })
            val myDesignController = Robolectric.buildActivity(MyDesignActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible()
            val myDesign = myDesignController.get()
            val list = myDesign.findViewById<RecyclerView>(R.id.recycler_view)
            val cell = waitFor(10) { list.getChildAt(0) }!!
            assertEquals(designId, cell.id)
            // the preview drawn from the saved design, not the placeholder
            val placeholder = myDesign.getDrawable(R.drawable.ic_ps_placeholder)!!.intrinsicWidth
            assertNotNull("preview", waitFor(10) { cell.findViewById<ImageView>(R.id.style_preview).drawable?.takeIf { it.intrinsicWidth > placeholder } })

            cell.performClick()
            val reopened = shadowOf(myDesign).nextStartedActivity
            assertEquals(designId, reopened.getIntExtra("PACK_ID", 0))
            editorWithShape(reopened, myDesignController)

            // copy: the copy is listed first and opens in the editor
            assertTrue(cell.performLongClick())
            assertTrue(shadowOf(myDesign).clickMenuItem(R.id.copy))
            val copy = waitFor(10) { shadowOf(myDesign).nextStartedActivity }!!
            val copyId = copy.getIntExtra("PACK_ID", 0)
            assertEquals(listOf(designId, copyId), designIds())
            editorWithShape(copy, myDesignController)

            // remove the copy
            val copyDir = File(StudioLib.getPacksStore().getPack(copyId).path)
            val copyCell = waitFor(5) { list.getChildAt(0)?.takeIf { it.id == copyId } }!!
            assertTrue(copyCell.performLongClick())
            assertTrue(shadowOf(myDesign).clickMenuItem(R.id.remove))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals(listOf(designId), waitFor(10) { designIds().takeIf { it.size == 1 } })
            assertEquals(1, waitFor(10) { list.adapter!!.itemCount.takeIf { it == 1 } })
            assertFalse(copyDir.exists())

            // change folder (the menu shows it where the build enables custom folders, PosterConstants.defaultConfig):
            // the designs move into a folder made on the device's storage
            val folder = File(Environment.getExternalStorageDirectory(), "Designs").apply { mkdirs() }
            assertTrue(shadowOf(myDesign).clickMenuItem(R.id.change_path))
            val picker = shadowOf(myDesign).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            myDesign.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK,
                Intent().setData(ExternalStorageDocuments.treeUri("Designs")))
            val moved = File(folder, "biz_style_v9_$designId")
            assertNotNull("moved", waitFor(10) { File(moved, "descriptor.json").takeIf { it.exists() } })
            assertEquals(moved.path, waitFor(10) { StudioLib.getPacksStore().getPack(designId).path.takeIf { it == moved.path } })
            assertEquals(designId, waitFor(5) { list.getChildAt(0) }!!.id)
        }
    }
}
