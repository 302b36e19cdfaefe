package com.ixlevia.posters.utils

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.context.StudioLib
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.FavoritesActivity
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.fragment.NewBuyPackDialog
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * F1: with billing unpaid, the save gate lets a free style through and stops a paid (locked) one with the buy-pack
 * dialog, whose "Buy now" starts a purchase.
 */
@RunWith(RobolectricTestRunner::class)
class LockedPackGateTest {
    companion object {
        private var server: ContentServer? = null

        /** Before App starts, so its config fetch reaches the stub server. */
        @BeforeClass @JvmStatic fun startServer() { server = ContentServer.start() }

        @AfterClass @JvmStatic fun stopServer() { server?.close() }
    }

    private fun <T> waitFor(seconds: Int, get: () -> T?): T? {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            get()?.let { return it }
            Thread.sleep(100)
        }
        return get()
    }

    @Test
    fun lockedStyleSaveShowsBuyDialogAndDoesNotProceed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        FavoritesActivity.start(main, Statistics.FirstChoiceParam.FAVORITE_ICON)
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == FavoritesActivity::class.java.name }
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java, intent).setup().get()
        val paid = waitFor(20) { StudioLib.getPacksStore().getPack(1000106) }
        assertTrue("paid style registered and locked", paid!!.isLocked)
        val proceeded = mutableListOf<Int>()
        val alert = StudioLib.getWorkspaceView() as AppPurchaseAlert
        alert.showLockedAlertForActivity(activity, 1000105, -1, true) { proceeded += 1000105 }
        alert.showLockedAlertForActivity(activity, 1000106, -1, true) { proceeded += 1000106 }
        val dialog = waitFor(10) {
            activity.supportFragmentManager.findFragmentByTag(NewBuyPackDialog::class.java.simpleName) as NewBuyPackDialog?
        }
        assertNotNull("buy dialog shown", dialog)
        // "Buy now" starts the purchase through the screen's own billing, as the grids do: its progress shows until the
        // store answers (here: unavailable), and nothing proceeds.
        val progress = mutableListOf<String>()
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) { if (f is ProgressDialogFragment) progress += "shown" }
            override fun onFragmentDetached(fm: FragmentManager, f: Fragment) { if (f is ProgressDialogFragment) progress += "closed" }
        }, false)
        dialog!!.requireDialog().findViewById<View>(R.id.btn_1).performClick()
        waitFor(10) { progress.takeIf { "closed" in it } }
        assertEquals(listOf("shown", "closed"), progress)
        assertEquals(listOf(1000105), proceeded)
    }
}
