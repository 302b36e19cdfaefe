/*
 * Robolectric tests, with native graphics so that bitmaps are really drawn, for the animation
 * editor and the parts it uses. These are the editor opened from a generated design, the line
 * effects drawn to a canvas, the effect picker's labels, the audio settings dialog and the
 * gallery's selection badges. The long flow test builds each started intent into a new Robolectric
 * activity and hands results back with receiveResult, because there is no real activity stack
 * between separately built activities. The backend stub is touched once per class before any test.
 * Flows that load content open ContentServer in a use block, and the dialog and gallery tests use
 * a bare AppCompatActivity as host.
 */
package com.ixlevia.posters.ui.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import animation.effects.RowsRevealAnimation
import app.posters.model.GalleryMedia
import app.ui.adapters.GalleryAdapter
import app.ui.adapters.AnimationTypePopupAdapter
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.data.ClipAudioType
import com.ixlevia.clipstudio.ui.activities.MusicStoreActivity
import com.ixlevia.clipstudio.ui.dialogues.AudioSettingsDialogFragment
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.photostudio.utils.MusicPackManager
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.view.AnimationStylePageLayout
import com.ixlevia.posters.utils.TextLayerFactory
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import testsupport.pageLayout
import testsupport.pause
import testsupport.idleUntil
import testsupport.BackendStub
import testsupport.openGeneratedDesign
import java.io.File
import media.playback.AudioFadePlayer
import sydatec.TextStripesAnimation

/**
 * E1: from a design in the editor, the animation item opens the animation editor on the poster's layers and the
 * preview plays; a tapped layer gets the effect picked from its options; the order screen's reordering comes back
 * to the layers; the audio dialog takes a served track from the music store with its volume and fade, and the
 * editor gets the style back with it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnimationEditorActivityTest {
    companion object {
        /**
         * The value of baseUrl is read and thrown away, so the read happens only for what the
         * getter does before the first test.
         */
        @BeforeClass @JvmStatic fun startBackend() { BackendStub.baseUrl }
    }

    @Test
    fun effectOrderAndMusicComeBackToTheEditor() {
        ContentServer.start().use {
            val editor = openGeneratedDesign().first
            val menu = editor.findViewById<Toolbar>(R.id.toolbar).menu
            // The animation item becomes visible only later, so the click waits for it to appear.
            idleUntil { menu.findItem(R.id.menu_action_animation)?.isVisible == true }
            shadowOf(editor).clickMenuItem(R.id.menu_action_animation)
            val started = shadowOf(editor).nextStartedActivity
            assertEquals(AnimationEditorActivity::class.java.name, started.component!!.className)
            // visible() attaches the window, so the page is measured and laid out and can start
            // its preview.
            val animation = Robolectric.buildActivity(AnimationEditorActivity::class.java, started).setup().visible().get()
            var page: AnimationStylePageLayout? = null
            // The page is looked up again on each poll because it may join the decor view only
            // after loading; the wait ends when it exists and is animating.
            idleUntil { page = pageLayout(animation.window.decorView) as AnimationStylePageLayout?; page?.isAnimating == true }
            val layout = page!!
            assertTrue("the preview plays", layout.isAnimating)
            val texts = layout.layers.filterIsInstance<StyleTextLayer<*>>()
            // The generated design has exactly two text layers.
            assertEquals(2, texts.size)

            // a tapped text gets the first effect of its options (after "none"), a user's pause after the page came up
            pause()
            layout.setSelectedLayer(texts[0], true)
            var types: RecyclerView? = null
            // Position 1 is the first real effect, since position 0 is "none"; the wait ends once
            // that row has a view holder, which means it is laid out.
            idleUntil { types = animation.findViewById<View>(R.id.fragment_layout).findViewById(R.id.recycler_view); types?.findViewHolderForAdapterPosition(1) != null }
            val shown = Rect()
            // The list counts as shown if it has a visible rect with some height whose bottom is
            // not below the window's decor view.
            assertTrue("the effect list shows in the options panel", types!!.getGlobalVisibleRect(shown) && shown.height() > 0 && shown.bottom <= animation.window.decorView.height)
            types!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            // This holds only if the list's order and getAvailableAnimations' order for that layer
            // start with the same effect.
            assertEquals(AnimationType.getAvailableAnimations(texts[0]).first(), texts[0].animation!!.type)

            // the order screen lists the animated texts in their order; the first moves behind the second
            shadowOf(animation).clickMenuItem(R.id.menu_action_order)
            // The order screen is started for a result; the request keeps its intent for
            // receiveResult later.
            val orderRequest = shadowOf(animation).nextStartedActivityForResult
            val order = Robolectric.buildActivity(AnimationOrderActivity::class.java, orderRequest.intent).setup().visible().get()
            val list = order.findViewById<DragListView>(R.id.list_animations).adapter
            val listed = list.itemList.map { (it as TextCookie).uuid }
            // The screen lists the texts by ascending animation order, compared through their
            // style uuids.
            assertEquals(texts.sortedBy { it.animation!!.order }.map { it.style.uuid }, listed)
            // Moves the item at position 0 to position 1, which swaps the two texts.
            list.changeItemPosition(0, 1)
            order.finish() // back and up end here (Robolectric's back of a task root does not call it)
            // Passes the order screen's result code and intent to the editor by hand.
            shadowOf(animation).receiveResult(orderRequest.intent, shadowOf(order).resultCode, shadowOf(order).resultIntent)
            // Applying the result may take looper turns, so the test waits until the text now
            // listed second has order 0.
            idleUntil { texts.first { it.style.uuid == listed[1] }.animation!!.order == 0 }
            // Example: the list read [A, B] before the move; after it, A has order 1 and B has
            // order 0, so the mapped orders are [1, 0].
            assertEquals(listOf(1, 0), listed.map { uuid -> texts.first { it.style.uuid == uuid }.animation!!.order })

            // music: the store's first served track, louder, fading in
            val connectivity = animation.getSystemService(ConnectivityManager::class.java)
            // Gives the active network internet and validated capabilities before the audio flow,
            // for any connectivity check it makes.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            shadowOf(animation).clickMenuItem(R.id.menu_action_audio)
            // The dialog is shown through a fragment transaction, so the main looper is drained
            // before the fragment is found by its tag.
            shadowOf(Looper.getMainLooper()).idle()
            val audio = animation.supportFragmentManager.findFragmentByTag("AudioSettingsDialogFragment")!!.requireView()
            // The first radio button starts the music store for a result.
            audio.findViewById<View>(R.id.radio_button_one).performClick()
            val storeRequest = shadowOf(animation).nextStartedActivityForResult
            val store = Robolectric.buildActivity(MusicStoreActivity::class.java, storeRequest.intent).setup().visible().get()
            val tracks = store.findViewById<RecyclerView>(R.id.recyclerView)
            // The track list fills from content served by ContentServer.
            idleUntil { (tracks.adapter?.itemCount ?: 0) > 0 }
            // The list is measured and laid out by hand at 1080 by 1920, so getChildAt(0) has a
            // row to click.
            tracks.measure(0, 0)
            tracks.layout(0, 0, 1080, 1920)
            tracks.getChildAt(0).findViewById<View>(R.id.actionButton).performClick()
            // Picking a track finishes the store asynchronously; its result is passed back once it
            // is finishing.
            idleUntil { store.isFinishing }
            shadowOf(animation).receiveResult(storeRequest.intent, shadowOf(store).resultCode, shadowOf(store).resultIntent)
            shadowOf(Looper.getMainLooper()).idle()
            // The 80 set here is the volume the result must carry.
            audio.findViewById<SeekBar>(R.id.seek_bar).progress = 80
            audio.findViewById<View>(R.id.second_check_box).performClick()
            // After this click and an idle, the dialog's choices are expected to have reached the
            // editor's style.
            audio.findViewById<View>(R.id.value_view).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            // Home finishes the editor; the style comes back as JSON under
            // EXTRA_ANIMATION_EDITOR_STYLE_RESULT and is parsed with the app's Gson.
            shadowOf(animation).clickMenuItem(android.R.id.home)
            val result = App.getGson().fromJson(shadowOf(animation).resultIntent.getStringExtra("EXTRA_ANIMATION_EDITOR_STYLE_RESULT"), Style::class.java)
            // The audio path must be the pack's path plus its file name plus ".mp3", and that file
            // must exist on disk.
            val track = MusicPackManager.instance.getPack(501)
            assertEquals(501, result.audio!!.packId)
            assertEquals(80, result.audio!!.volume)
            assertTrue(result.audio!!.fadeStart)
            assertEquals(File(track.path + track.fileName + ".mp3"), File(result.audio!!.audioPath!!.path!!))
            assertTrue(File(result.audio!!.audioPath!!.path!!).isFile)
        }
    }

    @Test
    fun rowsRevealAnimatesAPlainText() {
        ContentServer.start().use {
            val layout = openGeneratedDesign().second
            // The page has a size only after layout, and the layer below is created with that
            // size.
            idleUntil { layout.height > 0 } // the page's size comes with its layout
            val style = layout.layers.filterIsInstance<StyleTextLayer<*>>().first().style
            // the design's first text as a studio text layer, the kind the line effects animate, off a path
            val text = TextLayerFactory.createLayer(layout.context, style, layout.width, layout.height, layout.width, layout.height, true, layout)
            val canvas = Canvas(Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888))
            // the move-down-by-lines effect on a text off a path, with no animation bitmap: its rows start and move
            listOf(0f, 0.5f).forEach { RowsRevealAnimation.drawText(text.component as TextEditorComponent, it, canvas, text.visibleBounds, null) }
        }
    }

    @Test
    fun appearByLinesShowsOnlyTheFirstOfTwoLinesHalfWay() {
        // A 400 by 300 text component whose text holds two lines split by a newline.
        val text = TextEditorComponent(RuntimeEnvironment.getApplication(), 400, 300, 400, 300).apply {
            applyTextSize(40f, false)
            setText("one\ntwo")
        }
        // Draws the text into a fresh transparent bitmap at the given progress and counts the
        // pixels whose ARGB value is not zero.
        val drawn = { progress: Float ->
            val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
            TextStripesAnimation.drawText(text, progress, Canvas(bitmap), RectF(0f, 0f, 400f, 300f), null)
            IntArray(400 * 300).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 300) }.count { it != 0 }
        }
        drawn(0f)
        // Halfway must draw something but less than the full draw: if progress 1 counts 2000
        // pixels, progress 0.5 must count from 1 to 1999.
        assertTrue(drawn(0.5f) in 1 until drawn(1f))
    }

    @Test
    fun slideLeftEffectIsListedAsSlideLeft() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = AnimationTypePopupAdapter(host, R.layout.animation_type_spinner_item, listOf(AnimationType.MOVE_TO_LEFT))
        // With no view to reuse, getView inflates a new row, whose root is the TextView holding
        // the label.
        assertEquals("Animation slide left", (list.getView(0, null, FrameLayout(host)) as TextView).text.toString())
    }

    @Test
    fun audioDialogPlayIconStartsThePreview() {
        // An empty temp file stands as the track; the dialog reads its path from the cookie.
        val track = File.createTempFile("track", ".mp3")
        val cookie = AudioCookie(ClipAudioType.CUSTOM, PhotoPath.ofPath(track.path), null, false, false, 50, -1, false)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AudioSettingsDialogFragment.newInstance(AudioCookie.putIntoBundle(Bundle(), cookie), R.style.FragmentDialogTheme, null)
            .show(host.supportFragmentManager, "audio")
        // Drains the main looper so the show transaction commits and the fragment's view exists.
        shadowOf(Looper.getMainLooper()).idle()
        val audio = host.supportFragmentManager.findFragmentByTag("audio")!!.requireView()
        val play = audio.findViewById<View>(R.id.icon_second)
        assertEquals("the idle icon", View.VISIBLE, play.visibility)
        play.performClick()
        // After the click, icon_first is visible, the state the message calls playing.
        assertEquals("the preview plays", View.VISIBLE, audio.findViewById<View>(R.id.icon_first).visibility)
    }

    @Test
    fun audioDialogPlayerTakesTheCookiesVolume() {
        val cookie = AudioCookie(ClipAudioType.CUSTOM, PhotoPath.ofPath(File.createTempFile("track", ".mp3").path), null, false, false, 80, -1, false)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = AudioSettingsDialogFragment.newInstance(AudioCookie.putIntoBundle(Bundle(), cookie), R.style.FragmentDialogTheme, null)
        dialog.show(host.supportFragmentManager, "audio")
        shadowOf(Looper.getMainLooper()).idle()
        // the preview's player, before the seek bar is touched
        val player = AudioSettingsDialogFragment::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(dialog)
        // The player's maxVolume must equal the cookie's volume of 80 before the seek bar is
        // touched.
        assertEquals(80, (player as AudioFadePlayer).maxVolume)
        dialog.dismissNow()
    }

    @Test
    fun audioDialogLabelButtonCloses() {
        val cookie = AudioCookie(ClipAudioType.CUSTOM, PhotoPath.ofPath(File.createTempFile("track", ".mp3").path), null, false, false, 50, -1, false)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = AudioSettingsDialogFragment.newInstance(AudioCookie.putIntoBundle(Bundle(), cookie), R.style.FragmentDialogTheme, null)
        dialog.show(host.supportFragmentManager, "audio")
        shadowOf(Looper.getMainLooper()).idle()
        dialog.requireView().findViewById<View>(R.id.label_view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // isAdded is read before dismissNow, because dismissNow removes the fragment itself and
        // would hide whether the click closed it.
        val open = dialog.isAdded
        dialog.dismissNow()
        assertFalse("the dialog closed", open)
    }

    /** The photo gallery's grid of the multiple selection, with the photos given, laid out. */
    private fun shownGallery(selected: PhotoPath?, vararg photos: String): Pair<GalleryAdapter, RecyclerView> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The given path, if any, is the adapter's first selection; the 10 is passed as it stands.
        val adapter = GalleryAdapter(ArrayList(listOfNotNull(selected)), 10)
        // With no item animator, changes to the adapter show without animation delays.
        val grid = RecyclerView(host).apply { layoutManager = GridLayoutManager(host, 3); itemAnimator = null; this.adapter = adapter }
        host.setContentView(grid)
        adapter.setItems(photos.map { GalleryMedia(it, null, 0, 0) })
        // Waits for the holder at position 2 + photos.size, for example position 4 with two
        // photos, so the rows the tests read are bound.
        idleUntil { grid.findViewHolderForAdapterPosition(2 + photos.size) != null }
        return adapter to grid
    }

    /**
     * Gives the selection number text, or an empty string when the number view is hidden; !! fails
     * the test if that row has no holder.
     */
    private fun RecyclerView.badge(position: Int) =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.selection_number).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /** A selected photo moved on by a picked photo the gallery lacks keeps its badge when that photo is deselected. */
    @Test
    fun galleryBadgeStaysOnAPhotoMovedByAnAbsentPick() {
        // b.png starts selected and is one of the two photos shown.
        val (adapter, grid) = shownGallery(PhotoPath.of("/b.png", null), "/a.png", "/b.png")
        val absent = PhotoPath.of("/x.png", null)
        // Selecting a path the gallery lacks adds an item, so the wait is for six items in the
        // adapter.
        adapter.selectPath(absent)
        idleUntil { adapter.itemCount == 6 }
        adapter.deselectPath(absent)
        // The condition never holds, so this just idles for 1000 ms to let the deselection settle.
        idleUntil(1000) { false }
        // Position 5 holds b.png after the move, and its badge must still read 1.
        assertEquals("1", grid.badge(5))
    }

    /** A new selection list numbers the photos of the list it builds. */
    @Test
    fun gallerySelectionListBadgesItsPhotos() {
        val (adapter, grid) = shownGallery(null, "/a.png", "/b.png", "/c.png")
        // Setting a new list with one absent path and b.png makes the adapter rebuild its
        // selection.
        adapter.selectedPathList = arrayListOf(PhotoPath.of("/x.png", null), PhotoPath.of("/b.png", null))
        idleUntil(1000) { false }
        // Positions 3 to 6 must read 1, empty, 2 and empty, so b.png at position 5 gets number 2.
        assertEquals(listOf("1", "", "2", ""), (3..6).map { grid.badge(it) })
    }
}
