package com.ixlevia.pixabay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.ui.fragment.PhotosWithSimpleStylesFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import testsupport.idleUntil
import testsupport.grantAskedPermissions
import testsupport.openBlankDesign
import testsupport.page
import testsupport.panel
import testsupport.select
import java.io.File

/**
 * G4: the Pixabay gallery, opened in the editor as a user goes (a new blank design, the page's background,
 * Photo/Video, the photo library tab), searches a tag on the Pixabay API (content server), lists the hits, and a
 * picked image becomes the background and is kept in the recent images (Room), which brings up the Recent chip.
 * Its add-tag chip opens the tag search.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PixabayGalleryFragmentTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun ChipGroup.chip(text: String) = children.filterIsInstance<Chip>().firstOrNull { it.text == text }

    /** A new blank design's background, tapped away from a rectangle, opens its Photo/Video panel. */
    private fun backgroundPanel(): EditorActivity {
        val editor = openBlankDesign()
        editor.findViewById<View>(R.id.add_rectangle).performClick()
        idleUntil { editor.page.layers.any { it is ShapeLayer } }
        val shape = editor.page.layers.first { it is ShapeLayer }
        editor.select(3f to 3f, shape.bounds.centerX() to shape.bounds.centerY())
        idleUntil { editor.findViewById<View>(R.id.simple_styles)?.isShown == true }
        editor.findViewById<View>(R.id.simple_styles).performClick()
        idleUntil { editor.findViewById<TabLayout>(R.id.core_tab_layout) != null }
        return editor
    }

    private fun gallery(): Pair<EditorActivity, PixabayGalleryFragment> {
        val editor = backgroundPanel()
        editor.findViewById<TabLayout>(R.id.core_tab_layout).getTabAt(1)!!.select()
        var gallery: PixabayGalleryFragment? = null
        idleUntil { gallery = editor.panel()?.childFragmentManager?.fragments?.filterIsInstance<PixabayGalleryFragment>()?.firstOrNull(); gallery?.view != null }
        return editor to gallery!!
    }

    /** The Photo tab, once the storage access it asks for is granted, shows its folder cell, which opens the picker. */
    @Test
    fun photoTabFolderCellOpensThePickerAfterTheGrant() {
        ContentServer.start().use {
            val editor = backgroundPanel()
            idleUntil { shadowOf(editor).lastRequestedPermission != null }
            editor.grantAskedPermissions()
            val photos = editor.panel()!!.childFragmentManager.fragments.first { it is PhotosWithSimpleStylesFragment }
            val list = photos.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { list.findViewHolderForAdapterPosition(0) != null }
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idleUntil(1000) { false }
            assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(editor).nextStartedActivityForResult.intent.action)
        }
    }

    /** The gallery's first chip (add tag) opens the tag search screen. */
    private fun openAddTag(): AddTagActivity {
        val (activity, gallery) = gallery()
        val chips = gallery.requireView().findViewById<ChipGroup>(R.id.chip_group_tag)
        idleUntil { chips.childCount > 0 }
        chips.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        return Robolectric.buildActivity(AddTagActivity::class.java, started.intent).setup().visible().get()
    }

    @Test
    fun tagSearchListsTheHitsAndAPickBecomesTheBackground() {
        val content = tmp.newFolder("content")
        File("stubs/content").copyRecursively(content)
        ContentServer.start(content).use { server ->
            // the hits' images on this machine's server
            val answer = File(content, "pixabay.com/api.json")
            answer.writeText(answer.readText().replace("https://", server.baseUrl + "/"))
            File(content, "cdn.pixabay.example/photo").mkdirs()
            for (name in listOf("4101_150", "4101_1280", "4102_150", "4102_1280")) {
                File(content, "cdn.pixabay.example/photo/$name.jpg").outputStream().use {
                    Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
            val (activity, gallery) = gallery()
            val chips = gallery.requireView().findViewById<ChipGroup>(R.id.chip_group_tag)
            // the tags the remote config names
            idleUntil { chips.chip("Kids") != null }
            chips.chip("Kids")!!.performClick()

            shadowOf(Looper.getMainLooper()).idle()
            val list = gallery.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { (list.adapter?.itemCount ?: 0) == 3 }
            // The back cell, then the two hits the API answered.
            assertEquals(3, list.adapter!!.itemCount)
            // the panel lays out the hits' grid
            idleUntil { list.findViewHolderForAdapterPosition(1) != null }
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

            val background = activity.page.layers.first { it is BackgroundLayer } as BackgroundLayer
            idleUntil { background.backgroundComponent.textureId != -1 }
            assertTrue(TextureRepository.isRemoteId(background.backgroundComponent.textureId))
            val recent = activity.getString(R.string.pxb_recent)
            idleUntil { chips.chip(recent) != null }
            assertTrue(chips.chip(recent) != null)
        }
    }

    /** A typed tag searched from the keyboard lists the hits; a picked one comes back with that tag. */
    @Test
    fun addTagSearchReturnsThePickWithTheTypedTag() {
        ContentServer.start().use {
            val addTag = openAddTag()
            // two letters: below the length that searches as one types, so the keyboard's search action sends it
            val input = addTag.findViewById<EditText>(R.id.search_edit_text)
            input.setText("ox")
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            val list = addTag.findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { list.findViewHolderForAdapterPosition(1) != null }
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

            assertTrue(addTag.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(addTag).resultCode)
            val result = shadowOf(addTag).resultIntent
            assertEquals("ox", result.getStringExtra("EXTRA_IMAGE_TAG"))
            assertEquals("ox", (result.getSerializableExtra("EXTRA_IMAGE_DATA") as ImageItem).searchQuery)
        }
    }

    /** A tag with no hits says so in a toast. */
    @Test
    fun addTagSearchWithoutHitsSaysNothingFound() {
        val content = tmp.newFolder("content")
        File("stubs/content").copyRecursively(content)
        File(content, "pixabay.com/api.json").writeText("""{"total": 0, "totalHits": 0, "hits": []}""")
        ContentServer.start(content).use {
            val addTag = openAddTag()
            addTag.findViewById<EditText>(R.id.search_edit_text).setText("zzzz")
            val toast = { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString() }
            idleUntil { toast() == addTag.getString(R.string.nothing_found) }
            assertEquals(addTag.getString(R.string.nothing_found), toast())
        }
    }
}
