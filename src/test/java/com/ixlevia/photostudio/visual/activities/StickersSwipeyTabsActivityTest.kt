/*
 * The first test opens the sticker chooser with the extras the editor uses, once pack 301 has
 * loaded, and checks its tab titles, action bar title and tab heights. The second test checks that
 * StickersStore tells custom stickers apart by full file path, not by file name alone.
 */
package com.ixlevia.photostudio.visual.activities

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import app.context.StudioLib
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D2: the editor's sticker button opens the sticker chooser with its tags, popular and favourites tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StickersSwipeyTabsActivityTest {
    @Test
    fun editorStartOpensChooserTabs() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // The wait for pack 301 is bounded at 15 seconds.
            val end = System.currentTimeMillis() + 15000
            while (StudioLib.getPacksStore().getPack(301) == null && System.currentTimeMillis() < end) {
                // Each pass runs the main looper's pending tasks, then sleeps 100 ms so other
                // threads can progress.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            // the extras StyleController.launchStickerPicker puts for a fresh app
            val intent = Intent(app, StickersSwipeyTabsActivity::class.java)
                .putExtra("command", 41).putExtra("SHOW_MY_STICKERS", false).putExtra("SHOW_TAGS", false)
                .putExtra("tab", 700).putExtra("KEY_LAST_STICKER_ID", -1).putExtra("packId", -1)
            val activity = Robolectric.buildActivity(StickersSwipeyTabsActivity::class.java, intent).setup().visible().get()
            // Idling after setup lets the chooser finish the work it posted while creating its
            // tabs.
            shadowOf(Looper.getMainLooper()).idle()

            val tabs = activity.findViewById<ViewGroup>(R.id.swipey_tabs)
            val titles = (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() }
            // Only the middle title is framed by star characters (U+2605) with a space on each
            // side.
            assertEquals(listOf(app.getString(R.string.tabTitle1600), "\u2605 " + app.getString(R.string.tabTitle700) + " \u2605",
                app.getString(R.string.LOOKS_FAVORITE_FACE_EFFECTS_TITLE)), titles)
            assertEquals(app.getString(R.string.stickers_title), activity.supportActionBar!!.title)
            // the titles stand within the strip
            assertEquals(List(tabs.childCount) { tabs.height }, (0 until tabs.childCount).map { tabs.getChildAt(it).height })
        }
    }

    /** A picked image with the file name of an earlier custom sticker, from another folder, becomes a sticker of its own. */
    @Test
    fun pickedImageOfAnotherFolderWithTheSameNameIsANewSticker() {
        val store = StickersStore.getInstance()
        // Both files are named IMG_1.png, in different folders.
        val first = store.getOrCreateClipart("/sdcard/DCIM/IMG_1.png", "")
        val second = store.getOrCreateClipart("/sdcard/Download/IMG_1.png", "")
        // The second sticker keeps its own path instead of taking the earlier sticker's.
        assertEquals("/sdcard/Download/IMG_1.png", second.filePath)
        // Asking again for the first path returns the existing sticker's id, so a repeated path
        // gives no new sticker.
        assertEquals(first.id, store.getOrCreateClipart("/sdcard/DCIM/IMG_1.png", "").id)
    }
}
