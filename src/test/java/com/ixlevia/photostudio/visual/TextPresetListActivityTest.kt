package com.ixlevia.photostudio.visual

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.MultiTextCookie
import com.ixlevia.photostudio.visual.activities.TextEditorActivity
import com.ixlevia.photostudio.visual.components.MultiTextEditorLayout
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import testsupport.idleUntil
import java.io.File

/**
 * D1: the text editor's presets item opens the preset list (request 116), which lists the served text presets; a chosen
 * one comes back as its text cookie, which the editor applies to its text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class TextPresetListActivityTest {
    @Test
    fun presetsItemListsServedPresets() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            val photo = File(app.cacheDir, "photo.png")
            photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val intent = Intent("com.ixlevia.photostudio.action.EDIT_TEXT").setClass(app, TextEditorActivity::class.java)
                .putExtra("PS_EXTRA_FILE_PATH", photo.absolutePath).putExtra("PS_EXTRA_COOKIE", "[]")
                .putExtra("PS_EXTRA_POSTERS_PACKAGE_NAME", app.packageName)
            val editor = Robolectric.buildActivity(TextEditorActivity::class.java, intent).setup().visible().get()
            // leaving the keyboard of the new empty text shows the start menu with the presets item
            idleUntil { editor.findViewById<View>(R.id.edit_text_bottom_bar) != null }
            editor.onBackPressedDispatcher.onBackPressed()
            idleUntil { editor.findViewById<View>(R.id.presets_text)?.isShown == true }
            editor.findViewById<View>(R.id.presets_text).performClick()

            val started = shadowOf(editor).nextStartedActivityForResult
            assertEquals(TextPresetListActivity::class.java.name, started.intent.component!!.className)
            assertEquals(116, started.requestCode)

            val presets = Robolectric.buildActivity(TextPresetListActivity::class.java, started.intent).setup().visible().get()
            val list = presets.findViewById<RecyclerView>(R.id.recycler_view)
            val names = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text_view).text.toString() } }
            idleUntil { names().size == 2 }
            assertEquals(listOf("neon", "retro"), names())

            // choosing one (online) downloads it and hands its text cookie back to the editor
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            // the list's "retro" is not served (404): its progress dialog goes away and the list stays
            val progress = { presets.supportFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG) }
            list.getChildAt(1).performClick()
            idleUntil { progress() != null }
            idleUntil { progress() == null }
            assertNull(progress())
            assertFalse(presets.isFinishing)
            list.getChildAt(0).performClick()
            idleUntil { presets.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(presets).resultCode)
            val result = shadowOf(presets).resultIntent
            assertEquals("neon", result.getStringExtra("PRESET_NAME"))
            val cookie = result.getParcelableExtra<MultiTextCookie>("multi_text_cookies")!!
            assertEquals(-65536, cookie.textCookieList.first().fillColor)

            // back in the editor, the preset's text takes the text's place
            shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result)
            // the editor applies it at the text's next frame (a frame as the device draws one)
            val layout = editor.findViewById<MultiTextEditorLayout>(R.id.component_layout)
            idleUntil(1000) { false }
            layout.viewTreeObserver.dispatchOnPreDraw()
            idleUntil { layout.getSelectedTextComponent()?.textColor == -65536 }
            assertEquals(-65536, layout.getSelectedTextComponent().textColor)
            // the preset's shadow (written with unprefixed keys, as the style serializer writes them) comes with it
            assertEquals(8, layout.getSelectedTextComponent().shadowRadius2)
        }
    }
}
