/*
 * Runs one editor scenario against a local content server: it opens a served style, waits until
 * ads are reported available, shares, and backs out of the share screen. It then takes the next
 * activity the editor starts and builds it as an interstitial to close it. The editor's
 * started-activity queue is read in order, so the share intent must be taken off it before the ad
 * intent is peeked. The last checks show that closing the ad ends only the ad screen, and that the
 * page's text is unchanged.
 */
package com.ixlevia.posters.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.StyleTextLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.idleUntil
import testsupport.openServedStyle

/**
 * F2 in the editor: back from the share screen of a free style, the editor asks for its interstitial, which AddApptr's
 * network has none of, so its house ad shows; closed, the editor goes on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = [ShareScreenActivityTest.MediaScanner::class])
class EditorInterstitialTest {
    /**
     * Kotlin's use closes the content server when the block ends, even when an assertion inside it
     * fails.
     */
    @Test
    fun backFromSharingTheEditorShowsTheInterstitialAndGoesOn() {
        ContentServer.start().use {
            // The returned pair holds the editor activity and its page, and the page is read back
            // at the end.
            val (editor, page) = openServedStyle(1000103)
            // The share is only triggered once ActivityTracker reports ads available, so the ad
            // check that follows does not run before that state is reached.
            idleUntil { ActivityTracker.isAdsAvailable() }
            shadowOf(editor).clickMenuItem(R.id.menu_action_share)
            var share: Intent? = null
            // nextStartedActivity removes the intent from the queue as it is read, so the loop
            // keeps the first non-null one. The larger bound allows for the poster being rendered
            // before the share screen starts.
            idleUntil(60000) { share = shadowOf(editor).nextStartedActivity; share != null }
            assertEquals(ShareScreenActivity::class.java.name, share!!.component!!.className)
            // This feeds the editor's result handler a cancelled result for the share intent, as
            // if the share screen had been left with back.
            shadowOf(editor).receiveResult(share, Activity.RESULT_CANCELED, null)
            // Peeking leaves the intent on the queue, so the next line can still take it.
            idleUntil { shadowOf(editor).peekNextStartedActivity() != null }
            val ad = shadowOf(editor).nextStartedActivity
            assertEquals(InterstitialAdActivity::class.java.name, ad.component!!.className)
            // The ad activity is built from the editor's own intent, so its extras reach it, and
            // setup() takes it through create, start and resume.
            val house = Robolectric.buildActivity(InterstitialAdActivity::class.java, ad).setup().get()
            house.findViewById<View>(R.id.close).performClick()
            assertTrue(house.isFinishing)
            // The editor must still be running after the ad closes.
            assertFalse(editor.isFinishing)
            // single() fails if the page holds no text layer or more than one, so this also checks
            // that no layer was added or lost.
            assertEquals("Happy birthday", page.layers.filterIsInstance<StyleTextLayer<*>>().single().component.text)
        }
    }
}
