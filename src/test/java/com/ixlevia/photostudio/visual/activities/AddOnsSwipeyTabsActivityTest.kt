package com.ixlevia.photostudio.visual.activities

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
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

/** D3: the add-on store, opened as the fonts list opens it (BaseActivity.startAddOnsActivity), lists the served font pack. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AddOnsSwipeyTabsActivityTest {
    @Test
    fun fontsTabListsServedPack() {
        ContentServer.start().use {
            val app = RuntimeEnvironment.getApplication()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            var end = System.currentTimeMillis() + 15000
            while (StudioLib.getPacksStore().getPack(302) == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            val intent = Intent(app, AddOnsSwipeyTabsActivity::class.java)
                .putExtra("tab", 500).putExtra("DISMISS_CONTENT_DIALOG_ON_SUCCESSFUL_DOWNLOAD", false)
                .putExtra("CONTENT_TYPE_FOR_SHOWING", intArrayOf(8))
            val activity = Robolectric.buildActivity(AddOnsSwipeyTabsActivity::class.java, intent).setup().visible().get()
            end = System.currentTimeMillis() + 10000
            var list: RecyclerView? = null
            while ((list?.childCount ?: 0) == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
                list = activity.findViewById(R.id.recycler_view)
            }
            // the pack cells; the list also holds an empty ad slot
            val names = (0 until list!!.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.pack_name)?.text?.toString() }
            assertEquals(listOf("Handwritten fonts"), names)
        }
    }
}
