/*
 * Exercises the editor's tools on a new blank design, with a content server running for the UI
 * scenarios. Shared helpers write solid-colour PNGs to the cache, get past help overlays, click
 * RecyclerView rows, and dispatch window-level drags. A stub media-store provider stands in for
 * the camera's output, so a camera result can be written and read back as a file. Most checks
 * sample page pixels, at the centre, near the top-left or just beside a layer, before and after an
 * action. The last four tests call a view model, an adapter or a page view directly, and post work
 * off the main thread before idling the main looper.
 */
package com.ixlevia.posters.ui.activity

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.SystemClock
import android.provider.MediaStore
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.recyclerview.widget.RecyclerView
import app.posters.model.GalleryMedia
import app.ui.adapters.SingleSelectionGalleryAdapter
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.visual.components.ColorPaletteView
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.fragment.BackgroundGradientFragment
import com.ixlevia.posters.ui.fragment.BackgroundOptionsFragment
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.FiltersFragment
import com.ixlevia.posters.ui.fragment.GalleryFragment
import com.ixlevia.posters.ui.fragment.PhotoOptionsFragment
import com.ixlevia.posters.ui.fragment.ShapeOptionsFragment
import com.ixlevia.posters.ui.fragment.ShiftMenuFragment
import com.ixlevia.posters.ui.fragment.TuneOptionsFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.viewmodel.LayerPhotoViewModel
import com.woxthebox.draglistview.DragListView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.answer
import testsupport.dragAt
import testsupport.grantAskedPermissions
import testsupport.idleUntil
import testsupport.openBlankDesign
import testsupport.page
import testsupport.panel
import testsupport.pixel
import testsupport.select
import testsupport.tapAt

/** C3 tools on a new blank design, each from the editor's own menus. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorToolsTest {
    /** The device's media store, as far as the camera's output goes: each inserted row is a file. */
    class CameraRoll : ContentProvider() {
        /**
         * Each URI maps to a file in the cache named after its last path segment. Because insert
         * always appends "1", the camera's output lands in camera-1.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, "camera-" + uri.lastPathSegment)
        /**
         * Returning true reports the provider as loaded.
         */
        override fun onCreate() = true
        /**
         * The values are ignored, and every insert returns the same row URI, so repeated inserts
         * share one file.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = uri.buildUpon().appendPath("1").build()
        /**
         * parseMode turns the mode string into flags, so a plain "w" open also creates the file.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        /**
         * No query returns rows.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        /**
         * Every URI reports the PNG type, whatever its row.
         */
        override fun getType(uri: Uri) = "image/png"
        /**
         * The count is 1 only when the backing file existed and was removed.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
        /**
         * Updates change nothing and report zero rows.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * The application is fetched on each use instead of being kept in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * PNG is lossless, so the quality of 100 has no effect, and use closes the stream once the
     * bitmap is written.
     */
    private fun Bitmap.save(to: java.io.OutputStream) = to.use { compress(Bitmap.CompressFormat.PNG, 100, it) }

    /**
     * This writes a bitmap that is 48 pixels high and filled with one colour, so any pixel of it
     * on the page reads that colour. It returns a file URI to that bitmap.
     */
    private fun photo(name: String, color: Int, width: Int = 64): Uri {
        val file = File(app.cacheDir, name)
        Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.save(file.outputStream())
        return Uri.fromFile(file)
    }

    /**
     * This is the options panel's sub-panel, and null means no sub-panel is open. The tests wait
     * for null after Apply.
     */
    private fun Fragment.child(): Fragment? = childFragmentManager.findFragmentById(R.id.fragment_layout)

    /** The editor's help overlays (the background panel's, on a first design) take the first taps over its window. */
    private fun EditorActivity.tapPastHelpOverlays() {
        val decor = window.decorView as ViewGroup
        // The overlays can appear after a delay, so the main looper is idled for the whole bound
        // before the check.
        idleUntil(3000) { false }
        // Each tap on the decor view's first child clears the overlay on top. The loop stops once
        // the topmost child is no longer an overlay, including when none showed at all.
        while (decor.getChildAt(decor.childCount - 1) is MaterialIntroView) tapAt(decor.getChildAt(0))
    }

    private fun RecyclerView.clickAt(position: Int) {
        // The row is scrolled into view first because a view holder only exists for bound rows,
        // and the !! below fails if the row is still unbound.
        scrollToPosition(position)
        idleUntil(1000) { false }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idleUntil(1000) { false }
    }

    /**
     * The "+" menu's picture asks for storage access and adds [photo] from the gallery as a layer; a tap selects it
     * and opens its panel.
     */
    private fun EditorActivity.addPhoto(photo: Uri): PhotoLayer {
        findViewById<View>(R.id.add_picture).performClick()
        idleUntil(1000) { false }
        // The permission request must include READ_MEDIA_IMAGES before the picker is answered.
        assertTrue(Manifest.permission.READ_MEDIA_IMAGES in grantAskedPermissions())
        // The photo's URI goes back as the data of the answered intent.
        answer(Intent().setData(photo))
        idleUntil { page.layers.any { it is PhotoLayer } }
        val layer = page.layers.first { it is PhotoLayer } as PhotoLayer
        // select is given the layer's centre first and then the point (5, 5), and the wait below
        // expects that to open the photo's panel.
        select(layer.bounds.centerX() to layer.bounds.centerY(), 5f to 5f)
        idleUntil { panel() is PhotoOptionsFragment }
        return layer
    }

    /**
     * D6 and filters: the "+" menu's picture asks for storage access and adds the gallery's photo as a layer; the
     * photo's filters and tune options change its pixels; its gallery's camera replaces it with the photo taken.
     */
    @Test
    fun photoLayerFromGalleryAndCameraWithFiltersAndTune() {
        ContentServer.start().use {
            // The stub is registered under the media store's authority, so media store URIs in
            // this test resolve to files in the cache.
            Robolectric.setupContentProvider(CameraRoll::class.java, MediaStore.AUTHORITY)
            val editor = openBlankDesign()
            val layer = editor.addPhoto(photo("red.png", Color.rgb(200, 30, 40)))
            val options = editor.panel()!!
            // The centre pixel with no filter is the baseline that the filter must change.
            val red = editor.pixel(editor.page.width / 2, editor.page.height / 2)

            options.requireView().findViewById<View>(R.id.filters).performClick()
            idleUntil { options.child() is FiltersFragment }
            val filters = options.child()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            // Two filter rows are clicked in turn, first the one at position 0 and then the one at
            // position 1.
            filters.clickAt(0)
            filters.clickAt(1)
            // The wait lasts until the centre pixel differs from the unfiltered one, because the
            // filtered result may arrive after the click.
            idleUntil { editor.pixel(editor.page.width / 2, editor.page.height / 2) != red }
            val filtered = editor.pixel(editor.page.width / 2, editor.page.height / 2)
            assertNotEquals(red, filtered)
            options.child()!!.requireView().findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil { options.child() == null }

            options.requireView().findViewById<View>(R.id.tune).performClick()
            idleUntil { options.child() is TuneOptionsFragment }
            val tune = options.child()!!.requireView()
            // Each tune control must be wholly on screen: getGlobalVisibleRect must report it
            // visible, and its visible height must equal its full height.
            for (id in listOf(R.id.brightness_seek_bar, R.id.contrast_seek_bar, R.id.highlights_seek_bar, R.id.midtones_seek_bar,
                    R.id.saturation_seek_bar, R.id.shadows_seek_bar, R.id.temperature_seek_bar, R.id.applyBtn, R.id.reset)) {
                val view = tune.findViewById<View>(id)
                val shown = Rect()
                assertTrue(view.getGlobalVisibleRect(shown) && shown.height() == view.height)
            }
            // An overlay left over the tune panel would take the drag meant for the brightness
            // bar.
            editor.tapPastHelpOverlays()
            // The drag runs from the middle of the bar to 80% of its width, to the right of
            // centre.
            editor.drag(tune.findViewById<SeekBar>(R.id.brightness_seek_bar), 0.5f, 0.8f)
            idleUntil { editor.pixel(editor.page.width / 2, editor.page.height / 2) != filtered }
            // A drag past the middle must leave a positive brightness in the layer's stored
            // adjustments.
            assertTrue((layer.style as StyleFile).photoAdjustments!!.brightnessProgress > 0)
            assertNotEquals(filtered, editor.pixel(editor.page.width / 2, editor.page.height / 2))
            options.child()!!.requireView().findViewById<View>(R.id.applyBtn).performClick()
            idleUntil { options.child() == null }

            options.requireView().findViewById<View>(R.id.gallery).performClick()
            idleUntil { options.child() is GalleryFragment }
            val gallery = options.child()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            gallery.clickAt(1)
            // generateSequence stops at the first null, so first() takes the first intent started
            // for a result and throws if there is none.
            val camera = generateSequence { shadowOf(editor).nextStartedActivityForResult }.first()
            // This output URI lies under the stub provider, so the picture written next lands in
            // camera-1.
            val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // A blue 64 by 48 PNG is written through the content resolver, in place of the
            // camera's picture.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.save(app.contentResolver.openOutputStream(output)!!)
            // The result carries no data intent, so the editor has to take the picture from the
            // output URI it passed.
            shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null)
            idleUntil { (layer.style as StyleFile).uri == output.toString() }
            assertEquals(output.toString(), (layer.style as StyleFile).uri)
        }
    }

    /**
     * C3 and D6: the photo's Shadow panel fills the panel area; a finger's tap on a preset swatch, then a drag on
     * its size bar, shades the page beside the photo in the pick; Apply keeps the shadow, a second opening starts from
     * it, an opening after an undo starts from the shadow the undo left, and undo takes it away.
     */
    @Test
    fun photoShadowPanelShadesBesideThePhotoInThePick() {
        ContentServer.start().use {
            Robolectric.setupContentProvider(CameraRoll::class.java, MediaStore.AUTHORITY)
            val editor = openBlankDesign()
            // The grey photo is 24 pixels wide.
            val layer = editor.addPhoto(photo("grey.png", Color.GRAY, 24))
            val options = editor.panel()!!
            // This samples the page gap pixels right of the photo's right edge, at its vertical
            // centre.
            val beside = { gap: Int -> editor.pixel(layer.bounds.right.toInt() + gap, layer.bounds.centerY().toInt()) }
            // Both samples are taken before any shadow exists, and they are compared with the page
            // after Apply and after undo.
            val (plain, far) = beside(4) to beside(28)
            // the photo panel's help overlays take the first taps
            val decor = editor.window.decorView as ViewGroup
            idleUntil(3000) { false }
            // This is the same loop as tapPastHelpOverlays: tap the decor view's first child while
            // an overlay is on top.
            while (decor.getChildAt(decor.childCount - 1) is MaterialIntroView) editor.tapAt(decor.getChildAt(0))
            editor.tapAt(options.requireView().findViewById(R.id.shadow))
            idleUntil { options.child() is FillFragment }
            editor.tapAt(editor.findViewById(R.id.presetTab))
            // Swatch 10 is in the second row of the palette container.
            editor.tapAt((editor.findViewById<ViewGroup>(R.id.paletteContainer).getChildAt(1) as ViewGroup).getChildAt(10))
            editor.dragAt(editor.findViewById(R.id.scroll_bar_2), 0.2f, 0.9f)
            // Colours are compared by HSV hue in degrees, within a tolerance of 4.
            val hue = { colour: Int -> FloatArray(3).also { Color.colorToHSV(colour, it) }[0] }
            val pick = hue(ColorPickerView.PALETTE_COLORS[10])
            // The shadow next to the photo must take the hue of the picked swatch.
            assertEquals(pick, hue(beside(4)), 4f)
            editor.tapAt(editor.findViewById(R.id.bottom_bar_apply_button))
            idleUntil { options.child() == null }
            assertEquals(pick, hue(beside(4)), 4f)
            // a second opening starts from the wide shadow the first one applied, which alone reaches 28 px out
            editor.tapAt(options.requireView().findViewById(R.id.shadow))
            idleUntil { options.child() is FillFragment }
            // At 28 pixels out, only the wide shadow reaches the page, so a matching hue there
            // shows that the panel reopened with the applied values.
            assertEquals(pick, hue(beside(28)), 4f)
            // narrowed and applied, then undone: a third opening starts from the wide shadow the undo brought back
            editor.dragAt(editor.findViewById(R.id.scroll_bar_2), 0.9f, 0.2f)
            editor.tapAt(editor.findViewById(R.id.bottom_bar_apply_button))
            idleUntil { options.child() == null }
            // After narrowing, the pixel 28 pixels out is back to the page with no shadow.
            assertEquals(far, beside(28))
            // The first undo reverts only the narrowing, so the wide shadow comes back.
            shadowOf(editor).clickMenuItem(R.id.menu_action_undo)
            idleUntil(1000) { false }
            editor.tapAt(options.requireView().findViewById(R.id.shadow))
            idleUntil { options.child() is FillFragment }
            assertEquals(pick, hue(beside(28)), 4f)
            shadowOf(editor).clickMenuItem(R.id.menu_action_undo)
            idleUntil(1000) { false }
            // The second undo removes the shadow, so the pixel 4 pixels out matches the page with
            // no shadow.
            assertEquals(plain, beside(4))
        }
    }

    /**
     * D5: the background's texture list holds Texture 0; tapping it fills the page with the drawable tex0. The add
     * button, pinned in this tall panel, leaves the bottom bar's Apply clear.
     */
    @Test
    fun backgroundTexture0FillsThePage() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            // A rectangle gives the page a layer to start from. Selecting from the corner (3, 3)
            // towards it opens the background's panel.
            editor.findViewById<View>(R.id.add_rectangle).performClick()
            idleUntil { editor.page.layers.any { it is ShapeLayer } }
            val shape = editor.page.layers.first { it is ShapeLayer }
            val background = editor.page.layers.first { it is BackgroundLayer } as BackgroundLayer
            editor.select(3f to 3f, shape.bounds.centerX() to shape.bounds.centerY())
            idleUntil { editor.panel() is BackgroundOptionsFragment }
            editor.findViewById<View>(R.id.background_texture).performClick()
            idleUntil { editor.panel() is FillFragment }
            // This clicks the first row, Texture 0.
            editor.panel()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view).clickAt(0)
            val apply = editor.findViewById<View>(R.id.bottom_bar_apply_button)
            // These are the on-screen rectangles of the add button and of Apply, and they must not
            // overlap.
            val (add, applyShown) = listOf(editor.findViewById<View>(R.id.fab), apply).map { Rect().also { r -> it.getGlobalVisibleRect(r) } }
            assertTrue(!Rect.intersects(add, applyShown))
            apply.performClick()
            idleUntil(1000) { false }
            assertEquals(0, background.backgroundComponent.textureId)
            val tex0 = BitmapFactory.decodeResource(app.resources, R.drawable.tex0).getPixel(0, 0)
            // The texture's top-left pixel must not be white, so the page comparison below is not
            // a match between two white pixels.
            assertNotEquals(Color.WHITE, tex0)
            // The page is sampled a tenth of the way in on each axis.
            assertEquals(tex0, editor.pixel(editor.page.width / 10, editor.page.height / 10))
        }
    }

    /** A finger's drag through the window along [view], from [from] to [to] of its width. */
    private fun Activity.drag(view: View, from: Float, to: Float) {
        // The view's position in the window turns fractions of its width into window coordinates,
        // at its vertical centre.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        for ((action, f) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            // All three events are stamped with the same time, t plus 40 ms, and go through the
            // activity's dispatchTouchEvent, so they reach any view on top.
            dispatchTouchEvent(MotionEvent.obtain(t, t + 40, action, at[0] + view.width * f, at[1] + view.height / 2f, 0))
        idleUntil(1000) { false }
    }

    /**
     * This is a depth-first search that returns null for a view that is not shown, so hidden
     * subtrees are skipped. It returns the first match found.
     */
    private fun <T : View> View.first(type: Class<T>): T? = if (!isShown) null else if (type.isInstance(this)) type.cast(this)
        else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(type) } }

    /**
     * D5, shapes and layout tools: the "+" menu's shape, recoloured from its options; the page's background given a
     * gradient and then a colour from the background options; the "+" menu's colour fill; the shape nudged right;
     * the layer moved down from the menu; the layers menu deletes the fill.
     */
    @Test
    fun backgroundsShapesAndLayers() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_rectangle).performClick()
            idleUntil { editor.page.layers.any { it is ShapeLayer } }
            val shape = editor.page.layers.first { it is ShapeLayer } as ShapeLayer
            val inShape = shape.bounds.centerX() to shape.bounds.centerY()
            val corner = 3f to 3f

            // Selecting from the shape's centre to the corner opens the shape's panel. Selecting
            // in the reverse order, as later on, opens the background's panel.
            editor.select(inShape, corner)
            idleUntil { editor.panel() is ShapeOptionsFragment }
            val shapeColour = shape.shapeComponent.fillColor
            editor.findViewById<View>(R.id.shape_color).performClick()
            idleUntil { editor.panel() is FillFragment }
            editor.findViewById<View>(R.id.presetTab).performClick()
            // ColorPaletteView is a RecyclerView, so clickAt picks swatch 2.
            editor.panel()!!.requireView().first(ColorPaletteView::class.java)!!.clickAt(2)
            assertNotEquals(shapeColour, shape.shapeComponent.fillColor)
            editor.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil(1000) { false }

            val background = editor.page.layers.first { it is BackgroundLayer } as BackgroundLayer
            val plain = editor.pixel(editor.page.width / 10, editor.page.height / 10)
            editor.select(corner, inShape)
            idleUntil { editor.panel() is BackgroundOptionsFragment }
            editor.findViewById<View>(R.id.background_gradient).performClick()
            idleUntil { editor.panel() is BackgroundGradientFragment }
            editor.findViewById<RecyclerView>(R.id.gradientList).clickAt(1)
            // -1 marks no gradient: the colour pick below must set it back to -1.
            assertTrue(background.backgroundComponent.gradientId != -1)
            val cell = editor.findViewById<RecyclerView>(R.id.gradientList).getChildAt(1)
            val card = Rect().also { cell.findViewById<View>(R.id.cardView).getGlobalVisibleRect(it) }
            // The tapped gradient's card must show more than half of its cell in each dimension.
            assertTrue(card.width() > cell.width / 2 && card.height() > cell.height / 2)
            val gradient = editor.pixel(editor.page.width / 10, editor.page.height / 10)
            assertNotEquals(plain, gradient)
            editor.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil(1000) { false }

            editor.select(corner, inShape)
            idleUntil { editor.panel() is BackgroundOptionsFragment }
            editor.findViewById<View>(R.id.background_color).performClick()
            idleUntil { editor.panel() is FillFragment }
            editor.findViewById<View>(R.id.presetTab).performClick()
            editor.panel()!!.requireView().first(ColorPaletteView::class.java)!!.clickAt(3)
            assertEquals(-1, background.backgroundComponent.gradientId)
            editor.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil(1000) { false }

            // This adds a fill layer, and the layers menu later deletes it.
            editor.findViewById<View>(R.id.add_color).performClick()
            idleUntil { editor.page.layers.any { it is FillLayer } }

            editor.select(inShape, corner)
            idleUntil { editor.panel() is ShapeOptionsFragment }
            val left = shape.bounds.left
            editor.findViewById<View>(R.id.shift_menu).performClick()
            idleUntil { editor.panel() is ShiftMenuFragment }
            val right = editor.findViewById<View>(R.id.right)
            val t = SystemClock.uptimeMillis()
            // The events go straight to the arrow view in its own coordinates, 100 ms apart.
            right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            right.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5f, 5f, 0))
            idleUntil { shape.bounds.left > left }
            editor.findViewById<View>(R.id.shift_apply_btn).performClick()
            idleUntil(1000) { false }

            // The layer order is copied first so that the move down can be detected as a change.
            val order = editor.page.layers.toList()
            shadowOf(editor).clickMenuItem(R.id.menu_action_layer_down)
            idleUntil { editor.page.layers.toList() != order }
            idleUntil(1000) { false }

            shadowOf(editor).clickMenuItem(R.id.menu_action_layers)
            // Other intents started for a result are skipped. first throws if the sequence runs
            // out without reaching the layers menu.
            val sent = generateSequence { shadowOf(editor).nextStartedActivityForResult }.first { it.intent.component?.className == LayersMenuActivity::class.java.name }
            // visible() attaches the menu's window, so its list lays out rows.
            val menu = Robolectric.buildActivity(LayersMenuActivity::class.java, sent.intent).setup().visible().get()
            val list = menu.findViewById<DragListView>(R.id.layersList).recyclerView
            idleUntil { list.childCount > 0 }
            val fill = (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.layer_type).text == menu.getString(R.string.color) }
            fill.findViewById<View>(R.id.deleteItem).performClick()
            menu.finish()
            // The menu is built as a separate activity, so its result is handed to the editor
            // through receiveResult.
            shadowOf(editor).receiveResult(sent.intent, shadowOf(menu).resultCode, shadowOf(menu).resultIntent)
            idleUntil { editor.page.layers.none { it is FillLayer } }
            assertTrue(editor.page.layers.none { it is FillLayer })
        }
    }

    /** C3: the background colour's picker preview, closed with Apply, leaves Apply to apply and close the panel. */
    @Test
    fun backgroundColourApplyClosesAfterThePickerPreview() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_rectangle).performClick()
            idleUntil { editor.page.layers.any { it is ShapeLayer } }
            val shape = editor.page.layers.first { it is ShapeLayer }
            editor.select(3f to 3f, shape.bounds.centerX() to shape.bounds.centerY())
            idleUntil { editor.panel() is BackgroundOptionsFragment }
            editor.tapPastHelpOverlays()
            editor.findViewById<View>(R.id.background_color).performClick()
            idleUntil { editor.panel() is FillFragment }
            editor.findViewById<View>(R.id.bottom_bar_color_picker).performClick()
            idleUntil { (editor.panel() as FillFragment).isColorPickerPreviewVisible() }
            // The first Apply must only close the picker's preview, leaving the panel open.
            editor.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil { !(editor.panel() as FillFragment).isColorPickerPreviewVisible() }
            // The second Apply applies the colour and closes the panel.
            editor.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            idleUntil { editor.panel() !is FillFragment }
            assertTrue(editor.panel() !is FillFragment)
        }
    }

    /** The photo panel's command event, posted off the main thread, reaches its observer before it is cleared. */
    @Test
    fun photoCommandEventPostedOffTheMainThreadIsSeen() {
        val model = LayerPhotoViewModel(SavedStateHandle())
        val seen = mutableListOf<String?>()
        // observeForever receives values without a lifecycle owner.
        model.commandEvent.observeForever { seen += it }
        // join waits for the post, and idling then lets the main looper deliver it.
        Thread { model.postCommandEvent("FILTER") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        // The observer sees null on registration, then the command, then null once the event is
        // cleared.
        assertEquals(listOf(null, "FILTER", null), seen)
    }

    /** A photo edit cancelled off the main thread keeps its restore point, so a second cancel restores the same values. */
    @Test
    fun photoEditCancelledOffTheMainThreadKeepsItsRestorePoint() {
        val model = LayerPhotoViewModel(SavedStateHandle())
        model.setBrightness(5)
        // The commit makes a brightness of 5 the restore point.
        model.commitAdjustments()
        model.setBrightness(20)
        // The cancel runs off the main thread, and idling runs whatever it posted to the main
        // looper.
        Thread { model.cancelEdit() }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        model.setBrightness(30)
        model.cancelEdit()
        // The second cancel, made after a new edit to 30, must still restore the brightness of 5
        // committed earlier.
        assertEquals(5, model.adjustmentsLive.value!!.brightnessProgress)
    }

    /** The gallery's simple styles button turned on while its media list is still being diffed keeps that list. */
    @Test
    fun gallerySimpleStylesDuringADiffKeepTheMedia() {
        val adapter = SingleSelectionGalleryAdapter(PhotoPath.EMPTY, 10, false, true)
        // Setting the list twice starts a diff from an empty list to one media item, and simple
        // styles are switched on while it runs.
        adapter.setItems(emptyList())
        adapter.setItems(listOf(GalleryMedia("/a.png", null, 0, 0)))
        adapter.setShowSimpleStyles(true)
        idleUntil(3000) { false }
        // Five items are expected once the diff has settled and the adapter has been idled.
        assertEquals(5, adapter.itemCount)
    }

    /** A page taken off the window and put back, as a pager does, keeps its background's colour when its state is restored. */
    @Test
    fun reattachedPageRestoresItsBackground() {
        ContentServer.start().use {
            val page = openBlankDesign().page
            val background = { page.layers.filterIsInstance<BackgroundLayer>().single().backgroundComponent }
            // The colour is read back after it is set, so the comparison uses whatever value the
            // component stores.
            background().setFillColor(0xFF2040A0.toInt())
            val colour = background().fillColor
            val parent = page.parent as ViewGroup
            val at = parent.indexOfChild(page)
            // Removing the page and adding it back at the same index detaches and reattaches it,
            // as a pager does.
            parent.removeView(page)
            parent.addView(page, at)
            val state = SparseArray<Parcelable>()
            // The page's own saved state is restored onto it, and the wait allows for the restore
            // to finish later.
            page.saveHierarchyState(state)
            page.restoreHierarchyState(state)
            idleUntil(3000) { background().fillColor == colour }
            assertEquals(colour, background().fillColor)
        }
    }
}
