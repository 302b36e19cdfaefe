/*
 * Starts the local content server and the main activity, then waits until the app's ad controller
 * reports ads available. It follows the intent from opening the "simple" style group into the
 * category grid and checks the bottom ad slot through a pause and a resume.
 */
package com.ixlevia.photostudio.ads

import android.os.Looper
import android.view.View
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.activity.StylesGridTabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.idleUntil
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * F2: App takes the ad network from AdNetworkRegistry (AD_NETWORK_INDEX 1, AddApptr); once it is ready, the category
 * grid MainActivity opens shows its bottom banner through the app's ad controller (ActivityTracker), hidden while paused.
 */
@RunWith(RobolectricTestRunner::class)
class AddApptrNetworkTest {
    @Test
    fun categoryGridShowsTheBottomBanner() {
        // The content server stays up for the whole block and is closed by use when the block
        // ends.
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Waiting here means the grid is built only once ads are reported available.
            idleUntil { ActivityTracker.isAdsAvailable() }
            main.openStyleGroup("simple")
            // openStyleGroup only starts an activity, which Robolectric records, so the grid is
            // built by hand from the recorded intent.
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(StylesGridTabActivity::class.java.name, intent.component?.className)
            val grid = Robolectric.buildActivity(StylesGridTabActivity::class.java, intent).setup()
            val slot = grid.get().findViewById<View>(R.id.bottom_ad_layout)
            grid.pause()
            assertEquals("hidden while paused", View.GONE, slot.visibility)
            grid.resume()
            // Idling the main looper for a second lets the delayed work posted on resume run
            // before the banner is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue("banner attached", ActivityTracker.isBannerShown())
            assertEquals(View.VISIBLE, slot.visibility)
        }
    }
}
