package com.ixlevia.photostudio.visual.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.miniature.SizedMiniatureItem2
import com.ixlevia.photostudio.visual.activities.TextEditorActivity
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import org.json.JSONArray
import org.junit.Assert.assertEquals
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

/** D5: in the text editor, the colour option's gradient category shows Glide-drawn gradients; a picked one fills the text. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class TextFillOptionsFragmentTest {
    private fun <T : View> find(view: View?, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun pickedGradientFillsTheText() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            val photo = File(app.cacheDir, "photo.png")
            photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val intent = Intent("com.ixlevia.photostudio.action.EDIT_TEXT").setClass(app, TextEditorActivity::class.java)
                .putExtra("PS_EXTRA_FILE_PATH", photo.absolutePath).putExtra("PS_EXTRA_COOKIE", "[]")
                .putExtra("PS_EXTRA_POSTERS_PACKAGE_NAME", app.packageName)
            val activity = Robolectric.buildActivity(TextEditorActivity::class.java, intent).setup().visible().get()
            var editText: CustomEditText? = null
            idleUntil { find(activity.findViewById(R.id.edit_text_bottom_bar), CustomEditText::class.java).also { editText = it } != null }
            editText!!.setText("Gradient")
            activity.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
            // the text's operations list; the colour item lies past the first screenful
            val options = activity.supportFragmentManager.findFragmentByTag("TextOptionsFragment")!!
            val menu = find(options.requireView(), RecyclerView::class.java)!!
            idleUntil { menu.adapter!!.itemCount > 0 }
            menu.scrollToPosition((0 until menu.adapter!!.itemCount).first { menu.adapter!!.getItemId(it) == R.id.text_editor_color.toLong() })
            idleUntil { activity.findViewById<View>(R.id.text_editor_color) != null }
            activity.findViewById<View>(R.id.text_editor_color).performClick()
            idleUntil { activity.findViewById<View>(R.id.category_gradient) != null }
            activity.findViewById<View>(R.id.category_gradient).performClick()

            // the gradient list: its type folders first, then the gradients themselves
            val fill = options.childFragmentManager.findFragmentByTag("TextFillOptionsFragment")!!
            val list = fill.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            val item = { v: View -> FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(v)) as? SizedMiniatureItem2 }
            val gradient = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { item(it) != null } }
            idleUntil { gradient() != null }
            val picked = item(gradient()!!)!!.miniature.id
            // its thumbnail is drawn through Glide (no placeholder is set)
            val thumbnail = gradient()!!.findViewById<ImageView>(R.id.thumbnail)
            idleUntil { thumbnail.drawable != null }
            assertTrue(thumbnail.drawable is BitmapDrawable)
            gradient()!!.performClick()
            fill.requireView().findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil { !fill.isAdded }
            activity.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil { activity.isFinishing }

            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            val cookie = JSONArray(shadowOf(activity).resultIntent.getStringExtra("PS_EXTRA_COOKIE")).getJSONObject(0)
            assertEquals("Gradient", cookie.getString("text"))
            assertEquals(picked, cookie.getInt("gradientId"))
        }
    }
}
