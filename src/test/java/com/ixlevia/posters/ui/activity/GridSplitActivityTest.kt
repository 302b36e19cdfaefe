/*
 * Follows a photo from the home screen's split action into the editor, building each next activity
 * from the intent that the previous one recorded. A 300x200 PNG in the cache dir is returned to
 * the content picker through the activity result registry. The split screen must then offer five
 * counts, switch GridSplitImageView's mode to the picked position and hand the editor a "3x3"
 * grid. The editor in turn must show a photo tile and nine pages. Fixed qualifiers give every
 * screen the same phone size and density.
 */
package com.ixlevia.posters.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ixlevia.photostudio.utils.PermissionUtils
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.view.GridSplitImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.MediaStoreFiles
import testsupport.pageLayout
import testsupport.waitFor
import java.io.File

/**
 * C2: MainActivity's "split" picks a photo and opens the split screen, which loads it and switches the grid when a
 * count is picked; "next" opens the tiles in the editor as one design.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class GridSplitActivityTest {
    @Test
    fun splitPhotoOpensInTheEditorAsOneDesign() {
        ContentServer.start().use {
            // Registered before any activity is built, so it is in place for the picker result and
            // the split screen.
            MediaStoreFiles.register()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Grants, before the click, every permission that PermissionUtils lists as required.
            shadowOf(main.application).grantPermissions(*PermissionUtils.getRequiredPermissions())
            // A plain 300 by 200 bitmap written as PNG gives the split screen a real file to
            // decode; PNG is lossless, so the quality value of 100 has no effect.
            val photo = File(main.cacheDir, "split.png").apply {
                outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // The block never yields a value, so this only gives pending main-screen work the
            // helper's bounded wait before the click.
            waitFor(1) { null }
            main.onClick(View(main).apply { id = R.id.split_from_file })
            // Several starts may be queued; the sequence pops them until one has
            // ACTION_GET_CONTENT and ends as soon as the queue returns null.
            val picker = generateSequence { shadowOf(main).nextStartedActivityForResult }
                .firstOrNull { it.intent.action == Intent.ACTION_GET_CONTENT }
            assertNotNull("photo picker started", picker)
            // the picker answers through the activity's result registry, as ComponentActivity.onActivityResult hands it on
            main.activityResultRegistry.dispatchResult(picker!!.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            // The split screen starts only after the photo is handled, so the test polls the
            // queued starts up to the limit of 20 for GridSplitActivity.
            val split = waitFor(20) {
                generateSequence { shadowOf(main).nextStartedActivity }
                    .firstOrNull { it.component?.className == GridSplitActivity::class.java.name }
            }
            assertNotNull("split screen started", split)

            // visible() attaches the window, so views are laid out and the count list can create
            // view holders.
            val screen = Robolectric.buildActivity(GridSplitActivity::class.java, split!!).setup().visible().get()
            val counts = screen.findViewById<RecyclerView>(R.id.recycler_view)
            // The count list must end up with five entries, reported as the first non-null item
            // count.
            assertEquals(5, waitFor(20) { counts.adapter?.itemCount })
            waitFor(1) { null }
            // Position 4 is the fifth and last count; its view holder exists only because the list
            // is laid out in a visible window.
            counts.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
            // The grid view's mode follows the clicked position, so position 4 gives mode 4.
            assertEquals(4, screen.findViewById<GridSplitImageView>(R.id.grid_split_view).mode)

            // next: the nine tiles open in the editor as one design, a page each with its photo
            assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_action_forward))
            val started = waitFor(20) {
                generateSequence { shadowOf(main).nextStartedActivityForResult }
                    .firstOrNull { it.intent.component?.className == EditorActivity::class.java.name }
            }
            assertNotNull("editor started", started)
            // "3x3" is three rows of three, the nine tiles counted on the pager below.
            assertEquals("3x3", started!!.intent.getStringExtra("GRID_FORMAT"))
            val editor = Robolectric.buildActivity(EditorActivity::class.java, started.intent).setup().visible().get()
            val tile = waitFor(15) {
                // Polls the current page's layers until a PhotoLayer has a thumbnail, so the tile
                // image has been loaded, not only placed.
                pageLayout(editor.window.decorView)?.layers?.filterIsInstance<PhotoLayer>()?.firstOrNull { it.thumbnail != null }
            }
            assertNotNull("first tile shown", tile)
            // One pager page per tile: 3 x 3 = 9.
            assertEquals(9, editor.findViewById<ViewPager2>(R.id.view_pager).adapter!!.itemCount)
        }
    }
}
