/*
 * Covers the style groups, search and preview flows. Each test starts a local ContentServer and
 * steps from MainActivity through recorded intents into the next activity. The groups tests go
 * through startGroups, which marks the network online and waits for non-empty groups in the cache
 * store before clicking the button. The feed and category tests wait on the feed adapter or on the
 * settings category instead. Style cells are found by view ids equal to style ids, and the preview
 * passes the same id on as the editor's PACK_ID.
 */
package com.ixlevia.posters.ui.activity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil

/**
 * B2, B4, B5: the main screen's "select from style" button opens the style groups, which lead to search and preview;
 * the home feed's search row opens the search too.
 */
@RunWith(RobolectricTestRunner::class)
class GroupsActivityTest {
    /**
     * Returns only the activity; the recreation test calls startGroups itself because it needs the
     * controller to recreate the screen.
     */
    private fun openGroups(): GroupsActivity = startGroups().get()

    /** Starts MainActivity, waits for the remote config's groups and opens GroupsActivity as the FAB does. */
    private fun startGroups(): ActivityController<GroupsActivity> {
        // the device is online: its network has validated internet
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A fresh capabilities instance gets both capabilities and is set on the network that
        // ConnectivityManager reports as active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Unlike setup(), this skips postCreate and visible, so the main window is never attached.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        // The button is clicked only once the cache store holds at least one group with styles.
        idleUntil { App.getCacheStore().getNonEmptyGroups().isNotEmpty() }
        main.findViewById<View>(R.id.select_from_style).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(GroupsActivity::class.java.name, started.component!!.className)
        // setup() on the recorded intent runs the groups screen through its full lifecycle, up to
        // visible.
        return Robolectric.buildActivity(GroupsActivity::class.java, started).setup()
    }

    @Test
    fun groupsShowTheirStylesAndPreviewOpensTheEditor() {
        ContentServer.start().use {
            val groups = openGroups()
            // group "Party" holds 1000101 and 1000103, group "Office" 1000104, 1000105 and 1000106
            idleUntil { groups.findViewById<View>(1000103) != null && groups.findViewById<View>(1000104) != null }
            val style = groups.findViewById<View>(1000103)
            assertNotNull(style)
            style.performClick()
            // The preview appears through a fragment transaction that completes later, so the test
            // polls for its tag.
            idleUntil { groups.supportFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) != null }
            val preview = groups.supportFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) as DialogFragment
            // The use button starts the editor from the groups activity, which records the intent
            // checked next.
            preview.requireView().findViewById<View>(R.id.useTemplateBtn).performClick()
            val editor = shadowOf(groups).nextStartedActivity
            assertEquals(EditorActivity::class.java.name, editor.component!!.className)
            // With a default of 0, a missing extra fails against the clicked style's id.
            assertEquals(1000103, editor.getIntExtra("PACK_ID", 0))
        }
    }

    /** B5: a style's preview that the system recreates (a turn) has lost its caller's action, and closes. */
    @Test
    fun previewRecreatedWithoutItsActionCloses() {
        ContentServer.start().use {
            val groups = startGroups()
            idleUntil { groups.get().findViewById<View>(1000103) != null }
            groups.get().findViewById<View>(1000103).performClick()
            idleUntil { groups.get().supportFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) != null }
            // Robolectric destroys the activity and builds a new instance, into which the fragment
            // manager restores the dialog.
            groups.recreate()
            // The condition never holds, so this runs the looper for the whole wait and gives the
            // restored preview time to close.
            idleUntil(1000) { false }
            // get() now returns the recreated instance, whose fragment manager must hold no
            // preview.
            assertNull(groups.get().supportFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG))
        }
    }

    @Test
    fun homeFeedSearchRowOpensSearchAndAnUnknownKeywordFindsNothing() {
        ContentServer.start().use {
            // Built visible so the feed lays out its rows and can bind the last one.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
            val feed = main.findViewById<RecyclerView>(R.id.recyclerView)
            // the config's main screen order ends with the search row
            idleUntil { feed.adapter!!.itemCount > 0 && feed.adapter!!.getItemViewType(feed.adapter!!.itemCount - 1) == 5 }
            // Scrolling to the end binds the last row, so its searchItem view exists.
            feed.scrollToPosition(feed.adapter!!.itemCount - 1)
            idleUntil { main.findViewById<View>(R.id.searchItem) != null }
            main.findViewById<View>(R.id.searchItem).performClick()
            val started = shadowOf(main).nextStartedActivity
            assertEquals(SearchActivity::class.java.name, started.component!!.className)
            val search = Robolectric.buildActivity(SearchActivity::class.java, started).setup().get()
            val input = search.findViewById<EditText>(R.id.textInput)
            input.setText("zebra")
            // Sends the search action directly, as the keyboard's search key would.
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            val noResult = search.findViewById<TextView>(R.id.noResultText)
            // Checked right after the action with no wait, so the empty result must appear at
            // once.
            assertEquals(View.VISIBLE, noResult.visibility)
            assertEquals(search.getString(R.string.nothing_found), noResult.text.toString())
        }
    }

    /** B4: a category's search still finds another category's keyword after the screen is recreated (a turn). */
    @Test
    fun categorySearchFindsAnotherCategorysKeywordAfterRecreation() {
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
            // main.openStyleGroup needs the category, so the test waits for settings to report it.
            idleUntil { App.requireSettings().getCategory("business") != null }
            main.openStyleGroup("business")
            val grid = Robolectric.buildActivity(StyleGridGroupedTabActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            shadowOf(grid).clickMenuItem(R.id.action_search)
            // recreate() straight after setup() rebuilds the search screen before any input, so
            // the keyword search runs in the restored instance.
            val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(grid).nextStartedActivity).setup().recreate().get()
            // "birthday" names the Birthday styles 1000101..1000103, none of them in Business
            val input = search.findViewById<EditText>(R.id.textInput)
            input.setText("birthday")
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            // GONE is checked at once; only the result cell is waited for below.
            assertEquals(View.GONE, search.findViewById<View>(R.id.noResultText).visibility)
            idleUntil { search.findViewById<View>(1000101) != null }
            assertNotNull(search.findViewById<View>(1000101))
        }
    }

    @Test
    fun searchByKeywordShowsItsStyles() {
        ContentServer.start().use {
            val groups = openGroups()
            shadowOf(groups).clickMenuItem(R.id.action_search)
            val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(groups).nextStartedActivity).setup().visible().get()
            val input = search.findViewById<EditText>(R.id.textInput)
            // "market" names the nine served styles 1000101..1000109, more than the screen holds
            input.setText("market")
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            // Waits until the first two results are bound before the layout is measured.
            idleUntil { search.findViewById<View>(1000101) != null && search.findViewById<View>(1000102) != null }
            assertNotNull(search.findViewById<View>(1000101))
            assertNotNull(search.findViewById<View>(1000102))
            // the field stays on screen with the keyword, above a result list longer than the screen
            val screen = search.window.decorView.height
            val grid = search.findViewById<View>(R.id.stylesFragmentLayout).findViewById<RecyclerView>(R.id.recycler)
            // getLocationInWindow fills x then y, so index 1 holds each view's top.
            val field = IntArray(2).also { input.getLocationInWindow(it) }
            val results = IntArray(2).also { grid.getLocationInWindow(it) }
            assertEquals("market", input.text.toString())
            // The field lies fully inside the window: its top is at or below 0 and its bottom does
            // not pass the height.
            assertTrue("field at ${field[1]}, screen $screen", field[1] >= 0 && field[1] + input.height <= screen)
            // The field's bottom is at or above the results' top, so the list starts below the
            // field.
            assertTrue("field at ${field[1]}, results at ${results[1]}", field[1] + input.height <= results[1])
            // The vertical scroll range is the list's full content height, so exceeding the window
            // height means the results overflow the screen.
            assertTrue("results ${grid.computeVerticalScrollRange()} high", grid.computeVerticalScrollRange() > screen)
        }
    }
}
