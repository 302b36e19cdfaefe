/*
 * Starts the content server and the main activity, waits until the packs store holds pack 302,
 * then opens the add-on store with fixed extras and hands it to each test. One test reads the pack
 * names in the store's list. The other goes through the search action into the pack search, checks
 * the found pack and checks that the result list starts right under the toolbar.
 */
package com.ixlevia.photostudio.visual.activities

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.idleUntil

/** D3: the add-on store, opened as the fonts list opens it (BaseActivity.startAddOnsActivity), lists the served font pack. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AddOnsSwipeyTabsActivityTest {
    // the pack cells; the list also holds an empty ad slot
    private fun packNames(list: RecyclerView) =
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.pack_name)?.text?.toString() }

    /**
     * The whole block runs inside use, so the content server stays up while each test checks the
     * store.
     */
    private fun withStore(block: (AddOnsSwipeyTabsActivity) -> Unit) = ContentServer.start().use {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The store is built only after the packs store has loaded pack 302.
        idleUntil { StudioLib.getPacksStore().getPack(302) != null }
        val intent = Intent(RuntimeEnvironment.getApplication(), AddOnsSwipeyTabsActivity::class.java)
            .putExtra("tab", 500).putExtra("DISMISS_CONTENT_DIALOG_ON_SUCCESSFUL_DOWNLOAD", false)
            .putExtra("CONTENT_TYPE_FOR_SHOWING", intArrayOf(8))
        // The store activity is set up and made visible before the block runs, so its views can be
        // laid out and shown.
        block(Robolectric.buildActivity(AddOnsSwipeyTabsActivity::class.java, intent).setup().visible().get())
    }

    @Test
    fun fontsTabListsServedPack() = withStore { store ->
        idleUntil { (store.findViewById<RecyclerView>(R.id.recycler_view)?.childCount ?: 0) > 0 }
        // packNames skips cells without a pack name, so an ad slot in the list does not appear
        // here.
        assertEquals(listOf("Handwritten fonts"), packNames(store.findViewById(R.id.recycler_view)))
    }

    /** D3: the store's search action opens the pack search, which lists the pack whose title holds the typed word under the query. */
    @Test
    fun searchFindsPackByTitle() = withStore { store ->
        shadowOf(store).clickMenuItem(R.id.action_search)
        val started = shadowOf(store).nextStartedActivityForResult
        // The search is started for a result with request code 2002.
        assertEquals(2002, started.requestCode)
        val search = Robolectric.buildActivity(SearchPackagesActivity::class.java, started.intent).setup().visible().get()
        // The lowercase query still finds "Handwritten fonts", so the match ignores case.
        search.findViewById<EditText>(R.id.searchInput).setText("handwritten")
        // The results list is looked up inside id_search_fragment, so it is the recycler view of
        // the search fragment.
        val results = search.findViewById<View>(R.id.id_search_fragment).findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { results.childCount > 0 }
        assertEquals(listOf("Handwritten fonts"), packNames(results))
        // The y coordinate of a view's top edge in window coordinates.
        val top = { v: View -> IntArray(2).also { v.getLocationInWindow(it) }[1] }
        val query = search.findViewById<View>(R.id.toolbar)
        // The results start exactly at the toolbar's bottom edge: no gap and no overlap.
        assertEquals(top(query) + query.height, top(results))
    }
}
