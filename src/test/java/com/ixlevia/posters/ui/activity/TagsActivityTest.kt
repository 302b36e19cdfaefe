/*
 * Drives MainActivity against the content server until the pack repository has tags, then fires
 * the all-tags click and checks that TagsActivity was started. The captured intent then builds
 * TagsActivity, whose TagLayout is polled until two tags are laid out. The tags are checked by
 * name and order, and the first one is clicked. The test then waits for views whose ids equal the
 * style numbers.
 */
package com.ixlevia.posters.ui.activity

import android.view.View
import android.widget.TextView
import com.ixlevia.photostudio.data.Tag
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.visual.components.TagLayout
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil

/** B3: the home feed's "all tags" item opens TagsActivity, which lists the tags; a tag shows its styles. */
@RunWith(RobolectricTestRunner::class)
class TagsActivityTest {
    @Test
    fun allTagsThenOneTagsStyles() {
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
            // the remote config's tags reach the tag repository
            idleUntil { !PackRepository.getInstance().isEmpty }
            // onTagClick is called directly with a Tag built from PackRepository.ALL_CATEGORY, an
            // empty string and no items, and with null as the second argument.
            main.onTagClick(Tag(PackRepository.ALL_CATEGORY, "", emptyList()), null)
            val started = shadowOf(main).nextStartedActivity
            assertEquals(TagsActivity::class.java.name, started.component!!.className)
            // Building from the captured intent hands TagsActivity the same extras MainActivity
            // put in it.
            val tags = Robolectric.buildActivity(TagsActivity::class.java, started).setup().get()
            val tagLayout = tags.findViewById<TagLayout>(R.id.tagLayout)
            idleUntil { tagLayout.tagsCount == 2 }
            val names = (0 until tagLayout.childCount).map { (tagLayout.getChildAt(it) as TextView).text.toString() }
            assertEquals(listOf("Sale", "Kids"), names)
            // tag "Sale" holds the styles 1000104 and 1000105
            tagLayout.getChildAt(0).performClick()
            // Each style's view is looked up by an id equal to its style number, so the test waits
            // until both exist before asserting.
            idleUntil { tags.findViewById<View>(1000104) != null && tags.findViewById<View>(1000105) != null }
            assertNotNull(tags.findViewById<View>(1000104))
            assertNotNull(tags.findViewById<View>(1000105))
        }
    }
}
