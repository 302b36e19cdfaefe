/*
 * Starts MainActivity so the packs store fills from the content server, waits for pack 302, then
 * opens AddOnsSwipeyTabsActivity with the tab and content type extras. The test polls the store's
 * list for laid-out cells and taps the first cell that has a pack name. It then polls the fragment
 * manager for AppPackContentDialog until the dialog's top preview list has an adapter. Finally it
 * checks the toolbar title, the button labels and the preview count.
 */
package com.ixlevia.posters.ui.view

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.photostudio.visual.activities.AddOnsSwipeyTabsActivity
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testsupport.idleUntil

/**
 * D4 (up to the download): in the add-on store a font pack's cell opens the pack's dialog (as the store's click
 * routes it: AddOnsSwipeyTabsActivity.onClick -> AddOnDownloadController.createPackDialog) with its name, its eight
 * previews from the content server and a Download button. Pressing Download is left out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppPackContentDialogTest {
    @Test
    fun storeCellOpensThePackDialog() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            // The built activity is not kept; the wait that follows only needs the store to be
            // filled while the app runs.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            idleUntil { StudioLib.getPacksStore().getPack(302) != null }
            val intent = Intent(app, AddOnsSwipeyTabsActivity::class.java)
                .putExtra("tab", 500).putExtra("CONTENT_TYPE_FOR_SHOWING", intArrayOf(8))
            val activity = Robolectric.buildActivity(AddOnsSwipeyTabsActivity::class.java, intent).setup().visible().get()
            var list: RecyclerView? = null
            // The list is looked up inside the loop because it may not exist yet, and a missing
            // list counts as zero children.
            idleUntil { list = activity.findViewById(R.id.recycler_view); (list?.childCount ?: 0) > 0 }
            val cells = (0 until list!!.childCount).map { list!!.getChildAt(it) }
            // The first laid-out child that has a pack_name view is tapped, so children without
            // one are passed over.
            cells.first { it.findViewById<TextView>(R.id.pack_name) != null }.performClick()
            var dialog: AppPackContentDialog? = null
            // Waiting for the preview adapter, and not just for the fragment, means the dialog's
            // view is built and its previews bound before the assertions read them.
            idleUntil {
                dialog = activity.supportFragmentManager.findFragmentByTag(AppPackContentDialog.TAG) as? AppPackContentDialog
                dialog?.view?.findViewById<RecyclerView>(R.id.pack_preview_list_top)?.adapter != null
            }
            val view = dialog!!.requireView()
            assertEquals("Handwritten fonts", view.findViewById<TextView>(R.id.pack_name_toolbar).text.toString())
            // Labels are compared with the app's own string resources, so the checks do not depend
            // on the locale's wording.
            assertEquals(app.getString(R.string.download), view.findViewById<TextView>(R.id.positive_btn).text.toString())
            assertEquals(app.getString(R.string.close), view.findViewById<TextView>(R.id.negative_btn).text.toString())
            val previews = view.findViewById<RecyclerView>(R.id.pack_preview_list_top).adapter!!
            // The served content for this pack is expected to give eight previews.
            assertEquals(8, previews.itemCount)
        }
    }
}
