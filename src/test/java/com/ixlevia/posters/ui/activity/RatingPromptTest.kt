/*
 * Writes an 8 by 8 PNG into the cache and starts ShareScreenActivity with that file's uri under
 * KEY_URIS_EXTRA, the extra the share screen reads its images from. The test then answers two
 * AlertDialogs in turn with their positive buttons. The second must be a different dialog from the
 * first, and its positive button must start an activity whose data is the store's details uri for
 * the app's package.
 */
package com.ixlevia.posters.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.ixlevia.posters.ContentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** B11: after a saved poster the share screen asks for a review; "yes", then "rate" opens the store page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RatingPromptTest {
    /**
     * Polls for up to 10 seconds of wall time until the latest shown dialog is an AlertDialog;
     * each round advances the main looper by 100 ms and sleeps 50 ms so work off the main thread
     * can post its dialog; if none appears, the final cast fails the test.
     */
    private fun latestDialog(): AlertDialog {
        val end = System.currentTimeMillis() + 10000
        while (ShadowDialog.getLatestDialog() !is AlertDialog && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun reviewPromptLeadsToTheStorePage() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            val poster = File(app.cacheDir, "poster.png")
            poster.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The intent EditorActivity starts the share screen with after a save.
            val intent = Intent(app, ShareScreenActivity::class.java)
                .putParcelableArrayListExtra("KEY_URIS_EXTRA", arrayListOf(Uri.fromFile(poster)))
            val share = Robolectric.buildActivity(ShareScreenActivity::class.java, intent).setup().get()
            val review = latestDialog()
            review.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val rating = latestDialog()
            // When latestDialog is called the second time, the review dialog can still be the
            // latest AlertDialog, so it may return at once; the idle before it and this
            // assertNotSame are what prove a new dialog opened.
            assertNotSame(review, rating)
            rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val store = shadowOf(share).nextStartedActivity
            assertEquals("market://details?id=${app.packageName}", store.dataString)
        }
    }
}
