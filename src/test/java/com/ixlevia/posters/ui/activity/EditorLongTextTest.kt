package com.ixlevia.posters.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.editText
import testsupport.idleUntil
import testsupport.openServedStyle

/**
 * C3: a served style's text edited to one longer than its box stays inside the box (x 90..990 of the 1080 page),
 * wrapped or shrunk, on the editor's page and on the saved poster alike.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = [ShareScreenActivityTest.MediaScanner::class])
class EditorLongTextTest {
    @Test
    fun longTextStaysInsideItsBox() {
        ContentServer.start().use {
            val (editor, page) = openServedStyle(1000103)
            editText(editor, page, "Happy birthday to our dear Alexis")
            assertTextInsideBox(Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { page.draw(Canvas(it)) })
            shadowOf(editor).clickMenuItem(R.id.menu_action_share)
            var started: Intent? = null
            idleUntil(60000) { started = shadowOf(editor).nextStartedActivity; started != null }
            assertTextInsideBox(BitmapFactory.decodeFile(started!!.getParcelableArrayListExtra<Uri>("KEY_URIS_EXTRA")!!.single().path))
        }
    }

    /** The text's colour (#ffd400) is drawn on [poster], all of it between x 90 and 990 of the 1080 page. */
    private fun assertTextInsideBox(poster: Bitmap) {
        val pixels = IntArray(poster.width * poster.height).also { poster.getPixels(it, 0, poster.width, 0, 0, poster.width, poster.height) }
        val columns = pixels.indices.filter { Color.red(pixels[it]) > 230 && Color.green(pixels[it]) in 190..230 && Color.blue(pixels[it]) < 60 }
            .map { it % poster.width }.sorted()
        assertTrue("text drawn", columns.isNotEmpty())
        assertTrue("text from x ${columns.first()} to ${columns.last()} of ${poster.width}",
            columns.first() >= poster.width * 90 / 1080 - 2 && columns.last() <= poster.width * 990 / 1080 + 2)
    }
}
