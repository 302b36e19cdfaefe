/*
 * Writes a 64 by 48 red PNG, enters it in the media store and builds an ACTION_SEND intent for
 * image/png with that uri; the package manager must resolve the intent to EditorActivity. The
 * editor is started with the intent, and the test waits for a page with a BackgroundLayer and a
 * non-zero width. It then checks that the design is among the custom styles, that the page is 64
 * by 48, and that the drawn page's centre pixel turns red.
 */
package com.ixlevia.posters.ui.activity

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.MediaStore
import app.context.StudioLib
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.view.StylePageLayout
import com.ixlevia.posters.utils.PosterPackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.MediaStoreFiles
import testsupport.idleUntil
import testsupport.pageLayout
import java.io.File

/**
 * C6: an image another app sends (ACTION_SEND with the image's media-store uri) goes to the activity the manifest
 * registers for it, the editor, which opens a new design of the image's size with the image as its background.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class SharedImageTest {
    @Test
    fun sentImageOpensInTheEditorOnANewDesign() {
        ContentServer.start().use {
            MediaStoreFiles.register()
            val app = RuntimeEnvironment.getApplication()
            val file = File(app.cacheDir, "sent.png").apply {
                outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val image = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) })
            val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image)
            // With flags 0 this returns the best matching activity from the manifest; the !! fails
            // the test when no activity takes the intent.
            val target = app.packageManager.resolveActivity(send, 0)!!.activityInfo
            assertEquals(EditorActivity::class.java.name, target.name)

            // setClassName makes the intent explicit for the resolved class while keeping its
            // action, type and stream extra, so the editor receives what another app would send.
            val editor = Robolectric.buildActivity(EditorActivity::class.java, send.setClassName(app, target.name)).setup().visible().get()
            var page: StylePageLayout? = null
            idleUntil { page = pageLayout(editor.window.decorView)?.takeIf { it.layers.any { l -> l is BackgroundLayer } && it.width > 0 }; page != null }
            assertNotNull("page shown", page)
            assertTrue(editor.packId in (StudioLib.getPacksStore() as PosterPackManager).customStyle.map { it.packId })
            assertEquals(64 to 48, page!!.stylePage!!.width to page!!.stylePage!!.height)
            // Draws the whole page into a new bitmap on every call and reads its middle pixel, so
            // the wait below sees the background once the image has loaded.
            val centre = { Bitmap.createBitmap(page!!.width, page!!.height, Bitmap.Config.ARGB_8888).also { page!!.draw(Canvas(it)) }.getPixel(page!!.width / 2, page!!.height / 2) }
            idleUntil(10000) { centre() == Color.RED }
            assertEquals(Color.RED, centre())
        }
    }
}
