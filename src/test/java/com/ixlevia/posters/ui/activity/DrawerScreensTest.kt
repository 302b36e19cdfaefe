/*
 * Robolectric tests for the screens reached from MainActivity's drawer: the category list,
 * settings and about. openDrawer builds a visible MainActivity, waits for the server's config,
 * taps home and idles past the click debounce. openFromDrawer wraps that in its own ContentServer,
 * clicks one entry and returns the intent it started. The settings and about tests build that
 * intent into the target activity after the server block has closed. waitFor polls a getter while
 * advancing the main looper, for results that come from background work.
 */
package com.ixlevia.posters.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.Clip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil
import java.time.Duration

/** S1, B8 and B9: the drawer opens from the home button; its categories, settings and about entries. */
@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {
    /**
     * Polls for up to 10 s. Each round idles the main looper for 100 ms, then sleeps 100 ms of
     * real time so that background threads can progress. It returns the first non-null value, or a
     * last get() after the deadline, which may still be null.
     */
    private fun <T> waitFor(get: () -> T?): T? {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(100)
        }
        return get()
    }

    /** Opens the drawer with the toolbar's home button, as a user does; it lays out its rows. */
    private fun openDrawer(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // the drawer lists the categories of the config as the server gave it at the start
        idleUntil(30000) { main.findViewById<View>(R.id.navigation_view) != null && App.requireSettings().getCategory("whatsnew") != null }
        shadowOf(main).clickMenuItem(android.R.id.home)
        // past the home screen's 500 ms click debounce
        idleUntil(700) { false }
        return main
    }

    /** Clicks a drawer entry and returns the intent it starts for screen. */
    private fun openFromDrawer(entry: Int, screen: Class<*>): Intent = ContentServer.start().use {
        val main = openDrawer()
        main.findViewById<View>(entry).performClick()
        // also checks the started screen's class and still returns the intent.
        shadowOf(main).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }
    }

    @Test
    fun drawerListsTheCategoriesAndOpensTheirGrids() {
        ContentServer.start().use {
            val main = openDrawer()
            val list = main.findViewById<RecyclerView>(R.id.drawerCategoryRecyclerView)
            // A lambda, so each call reads the recycler's current children as it lays out more
            // rows.
            val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
            idleUntil { rows().isNotEmpty() }
            // the config's categories in its main screen order
            assertEquals(listOf("What's new", "Birthday", "Business"), rows().map { it.findViewById<TextView>(R.id.text_view).text.toString() })
            // Row 1 is "Birthday", so the grid must get the "birthday" sku.
            rows()[1].performClick()
            val grid = shadowOf(main).nextStartedActivity
            assertEquals(StyleGridGroupedTabActivity::class.java.name, grid.component!!.className)
            assertEquals("birthday", grid.getStringExtra("CATEGORY_SKU"))
        }
    }

    @Test
    fun settingsStoreOptionsAndReturnTheClip() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, openFromDrawer(R.id.main_settings, SettingsActivity::class.java)).setup()
        val settings = controller.get()
        // The stored flag is read before the click, so the test holds whatever value it starts
        // with.
        val autoSave = StudioLib.getRemoteConfig().getBoolean("AUTO_SAVE_PROJECT")
        settings.findViewById<View>(R.id.auto_save_layout).performClick()
        assertEquals(!autoSave, settings.findViewById<AppCompatCheckBox>(R.id.auto_save_check_box).isChecked)
        assertEquals(!autoSave, StudioLib.getRemoteConfig().getBoolean("AUTO_SAVE_PROJECT"))

        // A new clip duration is stored and handed back to the caller as a Clip on back.
        settings.findViewById<AppCompatSpinner>(R.id.durations_spinner).setSelection(4)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("30", StudioLib.getRemoteConfig().getString("CLIP_DURATION_SETTING"))
        // Back must set RESULT_OK and put the Clip under CLIP_ARGUMENTS.
        settings.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        val clip = shadowOf(settings).resultIntent.getParcelableExtra<Clip>("CLIP_ARGUMENTS")
        assertEquals(30L, clip!!.duration)
    }

    @Test
    fun aboutShowsVersionAndSendsTheCrashLog() {
        val about = Robolectric.buildActivity(AboutActivity::class.java, openFromDrawer(R.id.main_about, AboutActivity::class.java)).setup().get()
        assertEquals("v.1.4.32.207", about.findViewById<TextView>(R.id.version).text.toString())
        about.findViewById<View>(R.id.support).performClick()
        // The chooser starts after some asynchronous work, so waitFor polls for it instead of
        // reading it once.
        val chooser = waitFor { shadowOf(about).nextStartedActivity }
        assertNotNull("support mail started", chooser)
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val log = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attached stream must be the content URI of log.txt under the provider's cache path.
        assertEquals("content://com.examplecorp.posters.provider/cache/log.txt", log.toString())
    }
}
