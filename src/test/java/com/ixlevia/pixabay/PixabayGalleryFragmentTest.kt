package com.ixlevia.pixabay

import android.app.Activity
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.idleUntil
import java.io.File

/**
 * G4: the Pixabay gallery, built with the arguments the editor's background panel gives it, searches a
 * tag on the Pixabay API (content server), lists the hits, and a picked image is kept in the recent
 * images (Room), which brings up the Recent chip. Its add-tag chip opens the tag search.
 */
@RunWith(RobolectricTestRunner::class)
class PixabayGalleryFragmentTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun ChipGroup.chip(text: String) = children.filterIsInstance<Chip>().firstOrNull { it.text == text }

    private fun gallery(): Pair<AppCompatActivity, PixabayGalleryFragment> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val gallery = PixabayGalleryFragment.newInstance(
            apiKey = "YOUR_PIXABAY_API_KEY", columnCount = 4, backResId = R.drawable.ic_back_black,
            placeholderResId = R.drawable.ic_ps_placeholder, applyResId = R.drawable.ic_apply,
            tintColor = ContextCompat.getColor(activity, R.color.pixabay_icons_color), themeId = R.style.AppTheme,
            backgroundColor = R.color.backgroundColor, tagsTheme = R.style.PXChipTheme,
            selectType = ImageSelectType.CHECK_ICON_SELECT,
        )
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, gallery).commitNow()
        return activity to gallery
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
    fun tagSearchListsTheHitsAndAPickGoesToRecent() {
        ContentServer.start().use {
            val (activity, gallery) = gallery()
            gallery.addPredefinedTags(hashMapOf("flowers" to "Flowers"))
            val chips = gallery.requireView().findViewById<ChipGroup>(R.id.chip_group_tag)
            idleUntil { chips.chip("Flowers") != null }
            chips.chip("Flowers")!!.performClick()

            shadowOf(Looper.getMainLooper()).idle()
            val list = gallery.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            idleUntil { (list.adapter?.itemCount ?: 0) == 3 }
            // The back cell, then the two hits the API answered.
            assertEquals(3, list.adapter!!.itemCount)
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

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
        File(tmp.newFolder("pixabay.com"), "api.json").writeText("""{"total": 0, "totalHits": 0, "hits": []}""")
        ContentServer.start(tmp.root).use {
            val addTag = openAddTag()
            addTag.findViewById<EditText>(R.id.search_edit_text).setText("zzzz")
            idleUntil { ShadowToast.getLatestToast() != null }
            assertEquals(addTag.getString(R.string.nothing_found),
                ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString())
        }
    }
}
