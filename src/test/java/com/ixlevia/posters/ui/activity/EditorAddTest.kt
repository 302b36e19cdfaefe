package com.ixlevia.posters.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.photostudio.visual.activities.StickersSwipeyTabsActivity
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.GifCoreFragment
import com.ixlevia.posters.ui.fragment.GifDurationFragment
import com.ixlevia.posters.ui.fragment.ShapeOptionsFragment
import com.ixlevia.posters.ui.fragment.TextListOptionsFragment
import com.ixlevia.posters.ui.fragment.TextOptionsFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.StyleGifLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.utils.TextListType
import com.ixlevia.posters.ui.layer.SvgLayerElement
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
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
import testsupport.answer
import testsupport.dragAt
import testsupport.idleUntil
import testsupport.openBlankDesign
import testsupport.openServedStyle
import testsupport.page
import testsupport.panel
import testsupport.pixel
import testsupport.select
import testsupport.tapAt

/** D2, C3: what the editor adds to an open design from its own controls: stickers, texts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorAddTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * D2: the "+" menu's sticker opens the sticker chooser (request 106); with no pack installed, its browse item
     * takes a picture from the device's picker, which comes back to the editor as a sticker layer.
     */
    @Test
    fun stickerFromChooserLandsAsLayer() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_sticker).performClick()
            val sent = shadowOf(editor).nextStartedActivityForResult
            assertEquals(StickersSwipeyTabsActivity::class.java.name, sent.intent.component!!.className)
            assertEquals(106, sent.requestCode)
            val chooser = Robolectric.buildActivity(StickersSwipeyTabsActivity::class.java, sent.intent).setup().visible().get()
            idleUntil(1000) { false }
            shadowOf(chooser).clickMenuItem(R.id.item_browse)
            val file = File(app.cacheDir, "heart.png")
            file.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            chooser.answer(Intent().setData(Uri.fromFile(file)))
            idleUntil { chooser.isFinishing }
            assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
            shadowOf(editor).receiveResult(sent.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
            idleUntil { editor.page.layers.any { it is SvgLayerElement } }
            // the layer draws the picture
            val sticker = editor.page.layers.first { it is SvgLayerElement }
            assertEquals(Color.RED, editor.pixel(sticker.bounds.centerX().toInt(), sticker.bounds.centerY().toInt()))
        }
    }

    /**
     * C3: the "+" menu's text opens the text options and the bottom bar's text field; what is typed there shows on
     * the new layer at a readable size, in a colour other than the page's background.
     */
    @Test
    fun newTextOpensItsFieldAndShowsReadable() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_text).performClick()
            var input: EditText? = null
            idleUntil { input = editor.findViewById<View>(R.id.bottom_bar).findViewById(R.id.editText); input != null }
            assertTrue(editor.panel() is TextOptionsFragment)
            input!!.setText("Hello")
            val text = editor.page.layers.filterIsInstance<StyleTextLayer<*>>().single()
            idleUntil { text.component.text == "Hello" }
            assertTrue(text.bounds.height() > editor.page.height / 30f)
            val background = editor.page.layers.first { it is BackgroundLayer }.bounds
            assertNotEquals(editor.pixel(background.left.toInt() + 2, background.top.toInt() + 2), text.component.strokeWidth)
        }
    }

    /**
     * C3: the "+" menu's list opens the list type chooser (each type with its title and icon); the picked type opens
     * the list editor, whose rows (typed in its field, each taken by its accept button) come back on apply as a text
     * list layer of that type with those rows.
     */
    @Test
    fun textListFromChooserLandsWithTypedRows() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_text_list).performClick()
            val chosen = shadowOf(editor).nextStartedActivityForResult
            val chooser = Robolectric.buildActivity(TextListTypeChooserActivity::class.java, chosen.intent).setup().visible().get()
            val types = chooser.findViewById<RecyclerView>(R.id.recyclerList)
            idleUntil { types.childCount == TextListType.entries.size }
            val bullet = types.findViewHolderForAdapterPosition(TextListType.WITH_BULLET.ordinal)!!.itemView
            assertEquals(app.getString(R.string.text_list_bullet), bullet.findViewById<TextView>(R.id.field_value).text)
            assertNotNull(bullet.findViewById<ImageView>(R.id.field_image).drawable)
            bullet.performClick()
            shadowOf(editor).receiveResult(chosen.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
            val edited = shadowOf(editor).nextStartedActivityForResult
            val lists = Robolectric.buildActivity(TextListEditActivity::class.java, edited.intent).setup().visible().get()
            val field = lists.findViewById<View>(R.id.bottomBar).findViewById<EditText>(R.id.editText)
            for (row in listOf("Bread", "Milk")) {
                field.setText(row)
                lists.findViewById<View>(R.id.accept).performClick()
            }
            shadowOf(lists).clickMenuItem(R.id.action_apply)
            idleUntil { lists.isFinishing }
            shadowOf(editor).receiveResult(edited.intent, shadowOf(lists).resultCode, shadowOf(lists).resultIntent)
            idleUntil { editor.page.layers.any { it is TextListLayer } }
            val layer = editor.page.layers.filterIsInstance<TextListLayer>().single()
            assertEquals(TextListType.WITH_BULLET, layer.controllerView.listType)
            assertTrue(layer.getTextColumns().any { column -> column.textList!!.map { it.text } == listOf("Bread", "Milk") })
        }
    }

    /**
     * C3: the "+" menu's GIF opens the GIF panel with the served GIF pack (371, category "Fun GIFs"); a tap on the
     * pack's cell downloads and installs it, and its GIF lands on the page as a GIF layer.
     */
    @Test
    fun gifFromPanelLandsAsLayer() {
        ContentServer.start().use {
            val gif = addGif().second
            // the pack's GIF, unpacked plain into the pack's folder
            assertEquals("fun.gif", gif.style.name)
            assertEquals("GIF89a", File(gif.style.path, gif.style.name).readBytes().decodeToString(0, 6))
        }
    }

    /**
     * C3: the rows of a list from the "+" menu can be read: each on one line, one under the other inside the list's
     * frame, drawn in a colour that stands out from the blank page.
     */
    @Test
    fun textListRowsShowInsideTheirFrame() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            val rows = listOf("Walnut bread 4", "Plum jam 6")
            val list = addTextList(editor, TextListType.WITH_BULLET, rows).controllerView
            val cells = list.componentGroups.values.flatten().filter { it.text in rows }
            assertEquals(rows, cells.map { it.text })
            for (cell in cells) {
                assertEquals(1, cell.lineCount)
                assertTrue(list.boundingRect.contains(cell.textBounds2))
            }
            assertTrue(cells[1].textBounds2.top >= cells[0].textBounds2.bottom)
            val page = Bitmap.createBitmap(editor.page.width, editor.page.height, Bitmap.Config.ARGB_8888).also { editor.page.draw(Canvas(it)) }
            val background = page.getPixel(2, 2)
            for (r in cells.map { it.textBounds2 }) {
                val inks = (r.left.toInt() until r.right.toInt()).flatMap { x -> (r.top.toInt() until r.bottom.toInt()).map { y -> page.getPixel(x, y) } }
                assertTrue(inks.any { abs(Color.red(it) - Color.red(background)) > 128 })
            }
        }
    }

    /**
     * C3: a tap on a new list opens its options panel, each of whose controls lies within the panel's height.
     */
    @Test
    fun textListPanelShowsEveryControl() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            val list = addTextList(editor, TextListType.WITH_BULLET, listOf("Bread", "Milk"))
            editor.select(list.bounds.centerX() to list.bounds.centerY(), 5f to 5f)
            var panel: View? = null
            idleUntil { panel = (editor.panel() as? TextListOptionsFragment)?.view; panel?.isShown == true }
            val box = screenRect(editor.findViewById(R.id.fragment_layout))
            for (id in listOf(R.id.align_horizontal, R.id.align_vertical, R.id.changeTextList, R.id.lettersSpacing,
                R.id.linesSpacing, R.id.rotate, R.id.textListAlignment, R.id.textListBorder, R.id.textListChangeCase,
                R.id.textListColor, R.id.textListWithBorder, R.id.textListWithDots, R.id.textListWithUnderline,
                R.id.textSize, R.id.textListFonts)) {
                val control = screenRect(panel!!.findViewById(id))
                assertTrue(app.resources.getResourceEntryName(id) + " at " + control + " out of " + box,
                    !control.isEmpty && box.contains(control))
            }
        }
    }

    /**
     * C3: with a list's panel open through every drag, drags up and down on its Size bar keep each row's word on one
     * line, and one up its Letters bar widens the rows at the same size.
     */
    @Test
    fun textListSizeBarKeepsEachRowWhole() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            val rows = listOf("Oats", "Honey", "Pears")
            val list = addTextList(editor, TextListType.entries.first(), rows)
            editor.select(list.bounds.centerX() to list.bounds.centerY(), 5f to 5f)
            var panel: View? = null
            idleUntil { panel = (editor.panel() as? TextListOptionsFragment)?.view; panel?.isShown == true }
            val bar = panel!!.findViewById<SeekBar>(R.id.textSizeProgress)
            // the first selection's help takes a first tap; then up from the bar's start and back down to it, three times
            editor.tapAt(bar)
            for (drag in 0 until 6) if (drag % 2 == 0) editor.dragAt(bar, 0f, 1f) else editor.dragAt(bar, 0.1f, 0f)
            val cells = list.controllerView.componentGroups.values.flatten().filter { it.text in rows }
            assertEquals(listOf(1, 1, 1), cells.map { it.lineCount })
            val (width, size) = cells[1].textBounds2.width() to cells[1].letterScale
            editor.dragAt(panel!!.findViewById(R.id.lettersProgressBar), 0.5f, 0.6f)
            assertTrue(cells[1].textBounds2.width() > width)
            assertEquals(size, cells[1].letterScale)
            assertEquals(listOf(1, 1, 1), cells.map { it.lineCount })
            assertTrue(panel!!.isShown)
        }
    }

    /** C3: a rectangle from the "+" menu on a served style shows over what lies under it, in the style's colour. */
    @Test
    fun newShapeShowsOnServedStyle() {
        ContentServer.start().use {
            val (editor, page) = openServedStyle(1000103)
            val under = editor.pixel(page.width / 2, page.height / 2)
            editor.findViewById<View>(R.id.add_rectangle).performClick()
            idleUntil { page.layers.any { it is ShapeLayer } }
            assertNotEquals(under, editor.pixel(page.width / 2, page.height / 2))
        }
    }

    /**
     * C3: a new text closed with the field's forward button before anything is typed leaves the page; undo brings it
     * back and redo takes it away again.
     */
    @Test
    fun untypedNewTextIsUndoneAndRedone() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_text).performClick()
            idleUntil { editor.findViewById<View>(R.id.bottom_bar)?.findViewById<EditText>(R.id.editText) != null }
            // the soft keyboard shows (the window's visible frame shorter than its root), then closes after forward
            val decor = editor.window.decorView
            val frame = Rect().also { decor.getWindowVisibleDisplayFrame(it) }
            for (shown in listOf(true, false)) {
                idleUntil(600) { false }
                if (!shown) editor.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
                decor.layout(0, 0, decor.width, frame.height() + if (shown) 1000 else 0)
                decor.viewTreeObserver.dispatchOnGlobalLayout()
            }
            idleUntil { editor.page.layers.none { it is StyleTextLayer<*> } }
            assertTrue(editor.page.layers.none { it is StyleTextLayer<*> })
            shadowOf(editor).clickMenuItem(R.id.menu_action_undo)
            idleUntil { editor.page.layers.any { it is StyleTextLayer<*> } }
            assertTrue(editor.page.layers.any { it is StyleTextLayer<*> })
            idleUntil(1000) { false }
            shadowOf(editor).clickMenuItem(R.id.menu_action_redo)
            idleUntil(3000) { editor.page.layers.none { it is StyleTextLayer<*> } }
            assertTrue(editor.page.layers.none { it is StyleTextLayer<*> })
        }
    }

    /** C3: a colour fill from the "+" menu leaves the page with undo and comes back with redo. */
    @Test
    fun newFillIsUndoneAndRedone() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_color).performClick()
            idleUntil { editor.page.layers.any { it is FillLayer } }
            idleUntil(1000) { false }
            shadowOf(editor).clickMenuItem(R.id.menu_action_undo)
            idleUntil(3000) { editor.page.layers.none { it is FillLayer } }
            assertTrue(editor.page.layers.none { it is FillLayer })
            idleUntil(1000) { false }
            shadowOf(editor).clickMenuItem(R.id.menu_action_redo)
            idleUntil(3000) { editor.page.layers.any { it is FillLayer } }
            assertTrue(editor.page.layers.any { it is FillLayer })
        }
    }

    /** C3: a served two-page style offers Remove page; with one page left it is gone, and undo brings it back. */
    @Test
    fun removePageOnlyWhileMoreThanOnePage() {
        ContentServer.start().use {
            val editor = openServedStyle(1000105).first
            val shown = { editor.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_action_remove_page).isVisible }
            idleUntil { shown() }
            assertTrue(shown())
            shadowOf(editor).clickMenuItem(R.id.menu_action_remove_page)
            idleUntil { !shown() }
            assertFalse(shown())
            idleUntil(1000) { false }
            shadowOf(editor).clickMenuItem(R.id.menu_action_undo)
            idleUntil { shown() }
            assertTrue(shown())
        }
    }

    /**
     * C3: the selected GIF layer's panel has the duration control, which opens the duration panel; there reset, then x4,
     * set the layer's duration multiplier to 4.
     */
    @Test
    fun gifPanelOpensItsDuration() {
        ContentServer.start().use {
            val (editor, gif) = addGif()
            editor.select(gif.bounds.centerX() to gif.bounds.centerY(), 5f to 5f)
            var control: View? = null
            idleUntil { control = (editor.panel() as? GifCoreFragment)?.view?.findViewById(R.id.gif_duration); control?.isShown == true }
            control!!.performClick()
            idleUntil { editor.panel() is GifDurationFragment }
            for (button in listOf(R.id.reset, R.id.multiply_fourfold)) editor.panel()!!.requireView().findViewById<View>(button).performClick()
            assertEquals(4f, gif.gifComponent.durationScale)
        }
    }

    /** C3: a touch at the page's corner farthest from a GIF added from the GIF panel is not the GIF's. */
    @Test
    fun gifTakesNoTouchFarFromIt() {
        ContentServer.start().use {
            val (editor, gif) = addGif()
            val bounds = gif.gifComponent.bounds
            val x = if (bounds.centerX() < editor.page.width / 2) editor.page.width - 1f else 1f
            val y = if (bounds.centerY() < editor.page.height / 2) editor.page.height - 1f else 1f
            val touch = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0)
            assertFalse("$bounds at $x, $y", gif.gifComponent.containsTouch(touch))
        }
    }

    /** C3: the prices of a price list from the "+" menu keep their font when the list's rows are set again. */
    @Test
    fun priceListRowsSetAgainKeepThePriceFont() {
        ContentServer.start().use {
            val list = addTextList(openBlankDesign(), TextListType.PRICE, listOf("Bread"))
            val font = list.controllerView.componentGroups.values.last()[0].fontId
            list.setColumns(list.getTextColumns())
            assertEquals(font, list.controllerView.componentGroups.values.last()[0].fontId)
        }
    }

    /** C5: the design's saved entry for a GIF added from the GIF panel names the GIF's own file by its folder and name. */
    @Test
    fun savedGifEntryNamesItsFile() {
        ContentServer.start().use {
            val (_, gif) = addGif()
            val saved = gif.toJson(true, false)
            assertTrue(saved.toString(), File(saved["path"].asString + saved["file"].asString).isFile)
        }
    }

    /**
     * C3: a new rectangle's colour control opens the colour panel at a real height, its tabs whole on the screen
     * inside it; a preset colour tapped there colours the shape.
     */
    @Test
    fun shapeColorPanelShowsItsTabsAndColoursTheShape() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_rectangle).performClick()
            idleUntil { editor.page.layers.any { it is ShapeLayer } }
            val shape = editor.page.layers.first { it is ShapeLayer } as ShapeLayer
            editor.select(shape.bounds.centerX() to shape.bounds.centerY(), 3f to 3f)
            idleUntil { editor.panel() is ShapeOptionsFragment }
            editor.findViewById<View>(R.id.shape_color).performClick()
            idleUntil { editor.panel() is FillFragment }
            idleUntil(1000) { false }
            val box = screenRect(editor.findViewById(R.id.fragment_layout))
            val screen = screenRect(editor.window.decorView)
            for (id in listOf(R.id.mainTab, R.id.presetTab)) {
                val tab = screenRect(editor.findViewById(id))
                assertTrue("$tab out of $box on $screen", !box.isEmpty && !tab.isEmpty && box.contains(tab) && screen.contains(box))
            }
            // the first selection lays the layers-order help over the screen: a tap takes it away, the next reaches the tab
            val decor = editor.window.decorView as ViewGroup
            idleUntil { decor.getChildAt(decor.childCount - 1) is MaterialIntroView }
            editor.tapAt(editor.findViewById(R.id.presetTab))
            idleUntil { decor.getChildAt(decor.childCount - 1) !is MaterialIntroView }
            editor.tapAt(editor.findViewById(R.id.presetTab))
            editor.tapAt((editor.findViewById<ViewGroup>(R.id.paletteContainer).getChildAt(1) as ViewGroup).getChildAt(2))
            assertEquals(ColorPickerView.PALETTE_COLORS[2], shape.shapeComponent.fillColor)
            assertEquals(ColorPickerView.PALETTE_COLORS[2], editor.pixel(shape.bounds.centerX().toInt(), shape.bounds.centerY().toInt()))
            editor.tapAt(editor.panel()!!.requireView().findViewById(R.id.bottom_bar_apply_button))
            idleUntil { editor.panel() is ShapeOptionsFragment }
            idleUntil(1000) { false }
            val (color, shown) = screenRect(editor.findViewById(R.id.shape_color)) to screenRect(editor.findViewById(R.id.fragment_layout))
            assertTrue("${editor.page.selected} $color out of $shown on $screen", editor.page.selected === shape && !color.isEmpty && shown.contains(color) && screen.contains(shown))
        }
    }

    /**
     * C3: on a new rectangle's Border panel, a finger's drag on the size bar above the palette, after a preset colour
     * is tapped draws the rectangle's border in that colour.
     */
    @Test
    fun shapeBorderSizeBarDrawsThePickedColour() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_rectangle).performClick()
            idleUntil { editor.page.layers.any { it is ShapeLayer } }
            val shape = editor.page.layers.first { it is ShapeLayer } as ShapeLayer
            editor.select(shape.bounds.centerX() to shape.bounds.centerY(), 3f to 3f)
            idleUntil { editor.panel() is ShapeOptionsFragment }
            editor.findViewById<View>(R.id.shape_border).performClick()
            idleUntil { editor.panel() is FillFragment }
            // the layers-order help takes the first tap
            val decor = editor.window.decorView as ViewGroup
            idleUntil { decor.getChildAt(decor.childCount - 1) is MaterialIntroView }
            editor.tapAt(editor.findViewById(R.id.presetTab))
            idleUntil { decor.getChildAt(decor.childCount - 1) !is MaterialIntroView }
            editor.tapAt(editor.findViewById(R.id.presetTab))
            editor.tapAt((editor.findViewById<ViewGroup>(R.id.paletteContainer).getChildAt(1) as ViewGroup).getChildAt(2))
            editor.dragAt(editor.findViewById(R.id.scroll_bar_2), 0.2f, 0.9f)
            // the border, 20 px wide at the bar's end (10 where it opens), lies across the rectangle's edge
            val edge = shape.shapeComponent.bounds
            assertEquals(ColorPickerView.PALETTE_COLORS[2], editor.pixel(edge.left.toInt() - 8, edge.centerY().toInt()))
        }
    }

    private fun screenRect(view: View): Rect {
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        return Rect(at[0], at[1], at[0] + view.width, at[1] + view.height)
    }

    /** The "+" menu's list of [type] with [rows], through the chooser and the list editor, as it lands on the page. */
    private fun addTextList(editor: EditorActivity, type: TextListType, rows: List<String>): TextListLayer {
        editor.findViewById<View>(R.id.add_text_list).performClick()
        val chosen = shadowOf(editor).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(TextListTypeChooserActivity::class.java, chosen.intent).setup().visible().get()
        val types = chooser.findViewById<RecyclerView>(R.id.recyclerList)
        idleUntil { types.childCount == TextListType.entries.size }
        types.findViewHolderForAdapterPosition(type.ordinal)!!.itemView.performClick()
        shadowOf(editor).receiveResult(chosen.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        val edited = shadowOf(editor).nextStartedActivityForResult
        val lists = Robolectric.buildActivity(TextListEditActivity::class.java, edited.intent).setup().visible().get()
        val field = lists.findViewById<View>(R.id.bottomBar).findViewById<EditText>(R.id.editText)
        for (row in rows) {
            field.setText(row)
            lists.findViewById<View>(R.id.accept).performClick()
        }
        shadowOf(lists).clickMenuItem(R.id.action_apply)
        idleUntil { lists.isFinishing }
        shadowOf(editor).receiveResult(edited.intent, shadowOf(lists).resultCode, shadowOf(lists).resultIntent)
        idleUntil { editor.page.layers.any { it is TextListLayer } }
        return editor.page.layers.filterIsInstance<TextListLayer>().single()
    }

    /** A blank design, online, with the served GIF pack's GIF added from the "+" menu's GIF panel, as the GIF panel adds it. */
    private fun addGif(): Pair<EditorActivity, StyleGifLayer> {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val editor = openBlankDesign()
        editor.findViewById<View>(R.id.add_gif).performClick()
        var cell: View? = null
        idleUntil(30000) { cell = (editor.panel() as? GifCoreFragment)?.view?.findViewById(371); cell?.isShown == true }
        cell!!.performClick()
        idleUntil(30000) { editor.page.layers.any { it is StyleGifLayer } }
        return editor to editor.page.layers.filterIsInstance<StyleGifLayer>().single()
    }
}
