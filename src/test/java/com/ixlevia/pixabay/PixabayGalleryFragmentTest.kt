package com.ixlevia.pixabay

import android.os.Looper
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil

/**
 * G4: the Pixabay gallery, built with the arguments the editor's background panel gives it, searches a
 * tag on the Pixabay API (content server), lists the hits, and a picked image is kept in the recent
 * images (Room), which brings up the Recent chip.
 */
@RunWith(RobolectricTestRunner::class)
class PixabayGalleryFragmentTest {
    private fun ChipGroup.chip(text: String) = children.filterIsInstance<Chip>().firstOrNull { it.text == text }

    @Test
    fun tagSearchListsTheHitsAndAPickGoesToRecent() {
        ContentServer.start().use {
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val gallery = PixabayGalleryFragment.newInstance(
                apiKey = "YOUR_PIXABAY_API_KEY", columnCount = 4, backResId = R.drawable.ic_back_black,
                placeholderResId = R.drawable.ic_ps_placeholder, applyResId = R.drawable.ic_apply,
                tintColor = ContextCompat.getColor(activity, R.color.pixabay_icons_color), themeId = R.style.AppTheme,
                backgroundColor = R.color.backgroundColor, tagsTheme = R.style.PXChipTheme,
                selectType = ImageSelectType.CHECK_ICON_SELECT,
            )
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, gallery).commitNow()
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
}
