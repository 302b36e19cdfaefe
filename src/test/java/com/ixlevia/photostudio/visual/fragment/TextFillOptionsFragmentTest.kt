/*
 * Robolectric tests fill a typed text in the editor and check that the fill comes back in the
 * result cookie. fill() holds the shared path: start the editor by the EDIT_TEXT intent, type,
 * open the colour option from the operations list, choose a category, run the test's pick lambda
 * on the fill panel, apply twice and read the cookie. Each test then checks the one cookie field
 * its pick sets: color, gradientId or textureId. The served-pack test first runs a start lambda
 * that marks the network online and launches MainActivity until pack 303 is in the packs store.
 * The last test measures MaxWidthFrameLayout on its own, without an activity.
 */
package com.ixlevia.photostudio.visual.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.miniature.DrawableItem
import app.miniature.PackItem
import app.miniature.PackMiniatureItem
import app.miniature.SizedMiniatureItem
import app.miniature.GradientMiniatureItem
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.visual.activities.TextEditorActivity
import com.ixlevia.photostudio.visual.components.ColorPaletteView
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.photostudio.visual.components.MaxWidthFrameLayout
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import testsupport.idleUntil
import testsupport.pressInPackDialog
import java.io.File

/** D5: in the text editor, the colour option fills the text with a picked solid colour, gradient or served pack's texture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class TextFillOptionsFragmentTest {
    /**
     * Returns [view] itself when it is of [type], or else the first match depth-first among its
     * children. A null view gives null, since isInstance(null) is false and null is no ViewGroup.
     */
    private fun <T : View> find(view: View?, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * Finds the first bound child whose FastAdapter item is an instance of [type], so subclasses
     * match too. Returns null while no such cell is bound.
     */
    private fun <T : GenericItem> cell(list: RecyclerView, type: Class<T>) = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { type.isInstance(FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(it))) }

    /**
     * Runs [start] (the home screen, when the packs config is needed), types [text], opens the colour option on
     * [category], runs [pick] in the fill options, applies, returns the cookie.
     */
    private fun fill(text: String, category: Int, start: () -> Unit = {}, pick: (Fragment) -> Unit): JSONObject = ContentServer.start().use {
        // [start] runs while the content server is already up and before the editor exists, so
        // anything it loads is there when the editor starts.
        start()
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Unlike the activity tests, the class is set directly here rather than resolved from the
        // action.
        val intent = Intent("com.ixlevia.photostudio.action.EDIT_TEXT").setClass(app, TextEditorActivity::class.java)
            .putExtra("PS_EXTRA_FILE_PATH", photo.absolutePath).putExtra("PS_EXTRA_COOKIE", "[]")
            .putExtra("PS_EXTRA_POSTERS_PACKAGE_NAME", app.packageName)
        val activity = Robolectric.buildActivity(TextEditorActivity::class.java, intent).setup().visible().get()
        var editText: CustomEditText? = null
        // The field is captured inside the wait, so the not-null assertion below holds once the
        // wait ends.
        idleUntil { find(activity.findViewById(R.id.edit_text_bottom_bar), CustomEditText::class.java).also { editText = it } != null }
        editText!!.setText(text)
        activity.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
        // the text's operations list; the colour item lies past the first screenful
        val options = activity.supportFragmentManager.findFragmentByTag("TextOptionsFragment")!!
        val menu = find(options.requireView(), RecyclerView::class.java)!!
        idleUntil { menu.adapter!!.itemCount > 0 }
        // Scrolls to the first position whose stable item id equals the colour item's view id.
        // first throws if the list has no such item.
        menu.scrollToPosition((0 until menu.adapter!!.itemCount).first { menu.adapter!!.getItemId(it) == R.id.text_editor_color.toLong() })
        idleUntil { activity.findViewById<View>(R.id.text_editor_color) != null }
        activity.findViewById<View>(R.id.text_editor_color).performClick()
        // The category tab is looked up after the colour panel opens, because the tab only exists
        // inside it.
        idleUntil { activity.findViewById<View>(category) != null }
        activity.findViewById<View>(category).performClick()

        // The fill panel is a child fragment of the text options; it must exist once a category is
        // chosen.
        val fill = options.childFragmentManager.findFragmentByTag("TextFillOptionsFragment")!!
        pick(fill)
        // The panel's Apply comes first, and the wait for the fragment's removal keeps the
        // editor's Apply from being pressed while the panel is still open.
        fill.requireView().findViewById<View>(R.id.bottom_bar_apply_button).performClick()
        idleUntil { !fill.isAdded }
        activity.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
        idleUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // also returns the cookie object itself, after checking that the typed text came back
        // unchanged.
        JSONArray(shadowOf(activity).resultIntent.getStringExtra("PS_EXTRA_COOKIE")).getJSONObject(0).also {
            assertEquals(text, it.getString("text"))
        }
    }

    @Test
    fun pickedColourFillsTheText() {
        var picked = 0
        val cookie = fill("Colour", R.id.category_color) { fill ->
            // the colour palette's swatches; one not in use is picked
            val palette = find(fill.requireView(), ColorPaletteView::class.java)!!
            // Waits until some swatch is bound before choosing one.
            idleUntil { cell(palette, DrawableItem::class.java) != null }
            // Takes the first bound swatch that is not selected, so clicking it really changes the
            // colour.
            val swatch = (0 until palette.childCount).map { palette.getChildAt(it) }.first {
                FastAdapter.getHolderAdapterItem<GenericItem>(palette.getChildViewHolder(it)).let { item -> item is DrawableItem && !item.isSelected }
            }
            // The expected colour is read from the swatch's ColorDrawable thumbnail before the
            // click.
            picked = (swatch.findViewById<ImageView>(R.id.thumbnail).drawable as ColorDrawable).color
            swatch.performClick()
        }
        assertEquals(picked, cookie.getInt("color"))
    }

    @Test
    fun pickedGradientFillsTheText() {
        var picked = 0
        val cookie = fill("Gradient", R.id.category_gradient) { fill ->
            // the gradient list opens on its type folders; a folder lists a back button and its gradients
            val list = fill.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { cell(list, PackMiniatureItem::class.java) != null }
            // Opens the first type folder; the wait below passes only once no folder cell remains
            // and a gradient cell is bound.
            cell(list, PackMiniatureItem::class.java)!!.performClick()
            idleUntil { cell(list, PackMiniatureItem::class.java) == null && cell(list, GradientMiniatureItem::class.java) != null }
            val gradient = { cell(list, GradientMiniatureItem::class.java)!! }
            // The gradient's miniature id is read before the click and must come back as
            // gradientId.
            picked = (FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(gradient())) as GradientMiniatureItem).miniature.id
            // its thumbnail is drawn through Glide (no placeholder is set)
            idleUntil { gradient().findViewById<ImageView>(R.id.thumbnail).drawable != null }
            // A loaded thumbnail must be a BitmapDrawable.
            assertTrue(gradient().findViewById<ImageView>(R.id.thumbnail).drawable is BitmapDrawable)
            gradient().performClick()
        }
        assertEquals(picked, cookie.getInt("gradientId"))
    }

    @Test
    fun servedPackTextureFillsTheText() {
        // the device is online and the app has loaded the served packs
        val home = {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                // Only the internet capability is set, on the active network, so the app sees
                // itself as online.
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            Robolectric.buildActivity(MainActivity::class.java).setup()
            idleUntil { StudioLib.getPacksStore().getPack(303) != null }
        }
        val cookie = fill("Texture", R.id.category_texture, home) { fill ->
            // the texture list offers the served pack, whose dialog downloads it
            val list = fill.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { cell(list, PackItem::class.java) != null }
            cell(list, PackItem::class.java)!!.performClick()
            // The positive button of the pack's dialog starts the download.
            pressInPackDialog(fill.requireActivity() as AppCompatActivity, R.id.positive_btn)
            // once installed the list opens the pack: its textures, ids from its range, each the decrypted image
            val texture = { cell(list, SizedMiniatureItem::class.java) }
            // Waits, with a limit of 30000, until the first bound texture cell carries id 30301.
            idleUntil(30000) { texture()?.let { FastAdapter.getHolderAdapterItem<SizedMiniatureItem>(list.getChildViewHolder(it))!!.miniature.id } == 30301 }
            // The repository's bitmap for that id must have rgb(0, 150, 136) at its top-left
            // pixel.
            assertEquals(Color.rgb(0, 150, 136), TextureRepository.getInstance().getTextureBitmap(30301).getPixel(0, 0))
            // the pack is paid: the test pays for it, so picking a texture needs no purchase
            StudioLib.getPacksStore().getPack(303).setLocked(false)
            // The texture is clicked only after the pack is unlocked, and its id must come back as
            // textureId.
            texture()!!.performClick()
        }
        assertEquals(30301, cookie.getInt("textureId"))
    }

    /** The colour panel's container under an unbounded height takes its content's height. */
    @Test
    fun colourPanelContainerUnderAnUnboundedHeightTakesItsContent() {
        val container = MaxWidthFrameLayout(RuntimeEnvironment.getApplication())
        // The only child asks for 100 by 50 pixels.
        container.addView(View(container.context), ViewGroup.LayoutParams(100, 50))
        // The width is exactly 300 and the height is UNSPECIFIED, so nothing caps the height.
        container.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // With no bound, the container must take exactly its child's 50 pixels of height.
        assertEquals(50, container.measuredHeight)
    }
}
