package com.ixlevia.photostudio.visual.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.miniature.FontItem
import com.ixlevia.photostudio.visual.activities.TextEditorActivity
import com.ixlevia.photostudio.visual.adapters.viewholders.AddonAdapterItem
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.idleUntil
import java.io.File

/** D1: the text's font option lists the served font pack and the bundled fonts by name, each in its own typeface; a picked font is the font of the returned text. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class TextFontsListFragmentTest {
    private fun <T : View> find(view: View?, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun pickedFontIsTheTextsFont() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            // the app has loaded the served packs, the font pack among them
            Robolectric.buildActivity(MainActivity::class.java).setup()
            idleUntil { StudioLib.getPacksStore().getPack(302) != null }
            val photo = File(app.cacheDir, "photo.png")
            photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val intent = Intent("com.ixlevia.photostudio.action.EDIT_TEXT").setClass(app, TextEditorActivity::class.java)
                .putExtra("PS_EXTRA_FILE_PATH", photo.absolutePath).putExtra("PS_EXTRA_COOKIE", "[]")
                .putExtra("PS_EXTRA_POSTERS_PACKAGE_NAME", app.packageName)
            val activity = Robolectric.buildActivity(TextEditorActivity::class.java, intent).setup().visible().get()
            var editText: CustomEditText? = null
            idleUntil { find(activity.findViewById(R.id.edit_text_bottom_bar), CustomEditText::class.java).also { editText = it } != null }
            editText!!.setText("Fonts")
            activity.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
            // the text's operations list holds the font item
            val options = activity.supportFragmentManager.findFragmentByTag("TextOptionsFragment")!!
            val menu = find(options.requireView(), RecyclerView::class.java)!!
            idleUntil { activity.findViewById<View>(R.id.font) != null }
            activity.findViewById<View>(R.id.font).performClick()

            // the font list: its controls and add-on packs first, then the fonts; one not in use is picked
            val fonts = options.childFragmentManager.findFragmentByTag("TextFontsListFragment")!!
            val list = fonts.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            val cells = { (0 until list.childCount).map { list.getChildAt(it) } }
            val holderItem = { v: View -> FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(v)) }
            val item = { v: View -> holderItem(v) as? FontItem }
            val other = { cells().firstOrNull { item(it)?.isSelected == false } }
            idleUntil { other() != null }
            // each bundled font is labelled with its name; the served font pack has its cell at the list's start
            val bundled = cells().filter { item(it)?.font?.pack == 0 }
            assertTrue(bundled.isNotEmpty())
            // and drawn in its own typeface, loaded from the app's assets (a missing file leaves the default)
            bundled.forEach {
                assertEquals(item(it)!!.font.fileName, it.findViewById<TextView>(R.id.subtitle).text.toString())
                assertNotSame(Typeface.DEFAULT, item(it)!!.font.typeface)
            }
            list.scrollToPosition(0)
            val packs = { cells().mapNotNull { (holderItem(it) as? AddonAdapterItem)?.pack?.packId } }
            idleUntil { packs().isNotEmpty() }
            assertEquals(listOf(302), packs())
            val picked = item(other()!!)!!.font.id
            other()!!.performClick()
            fonts.requireView().findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil { !fonts.isAdded && menu.isShown }
            activity.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil { activity.isFinishing }

            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            val cookie = JSONArray(shadowOf(activity).resultIntent.getStringExtra("PS_EXTRA_COOKIE")).getJSONObject(0)
            assertEquals("Fonts", cookie.getString("text"))
            assertEquals(picked, cookie.getInt("fontId"))
        }
    }
}
