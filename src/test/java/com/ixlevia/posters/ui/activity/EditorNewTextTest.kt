package com.ixlevia.posters.ui.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.graphics.ColorUtils
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.FillFragment
import com.ixlevia.posters.ui.fragment.FontsFragment
import com.ixlevia.posters.ui.fragment.ShiftMenuFragment
import com.ixlevia.posters.ui.fragment.TextOptionsFragment
import com.ixlevia.posters.ui.fragment.getShiftedProgress
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.utils.TextSizeScale
import com.shawnlin.numberpicker.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.dragAt
import testsupport.editText
import testsupport.idleUntil
import testsupport.openBlankDesign
import testsupport.page
import testsupport.panel
import testsupport.pixel
import testsupport.select
import testsupport.tapAt
import java.time.Duration

/** C1, C3: a text added from the editor's "+" menu, typed into and moved with the shift arrows; its text panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorNewTextTest {
    /** C1: a new text that grows past the page's width stays centred where it was created, within the page. */
    @Test
    fun newTextStaysCentredOnThePage() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_text).performClick()
            idleUntil { editor.page.layers.any { it is StyleTextLayer<*> } }
            val centre = editor.page.layers.first { it is StyleTextLayer<*> }.bounds.centerX()
            val text = editText(editor, editor.page, "Kite fair at noon by the harbour on Sunday with music and lanterns")
            assertEquals(centre, text.bounds.centerX(), 1f)
            assertTrue("${text.bounds}", text.bounds.left >= 0f && text.bounds.right <= editor.page.width)
        }
    }

    /** C3: a text's options open the shift menu, whose right arrow moves the text right. */
    @Test
    fun shiftArrowMovesText() {
        ContentServer.start().use {
            val editor = openBlankDesign()
            editor.findViewById<View>(R.id.add_text).performClick()
            idleUntil { editor.page.layers.any { it is StyleTextLayer<*> } }
            val text = editText(editor, editor.page, "Hello")
            val left = text.bounds.left
            idleUntil(1000) { false }
            editor.panel()!!.requireView().findViewById<View>(R.id.text_options_shift_menu).performClick()
            idleUntil { editor.panel() is ShiftMenuFragment }
            val right = editor.findViewById<View>(R.id.right)
            val t = SystemClock.uptimeMillis()
            right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            idleUntil(300) { false }
            right.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5f, 5f, 0))
            idleUntil { text.bounds.left > left }
            assertTrue(text.bounds.left > left)
        }
    }

    /**
     * C3: a tap on a new two-line text opens its text panel under the page, which shows every control, the tool row's
     * and the size, line spacing, alignment, case, letter spacing and rotate, whole on the screen.
     */
    @Test
    fun textPanelShowsAllItsControls() {
        ContentServer.start().use { assertControlsWhole(openTextPanel()) }
    }

    /**
     * C3: on a two-line text's panel, a drag on the Lines bar moves the second line away from the first, one on the
     * Letters bar widens the text's ink at the same text size; a tap on the case button changes the drawn case.
     */
    @Test
    fun textPanelSpacesLinesAndLettersAndChangesCase() {
        ContentServer.start().use {
            val editor = openTextPanel("Quilt Show\nSaturday at ten")
            val text = editor.page.layers.filterIsInstance<StyleTextLayer<*>>().single()
            val panel = editor.panel()!!.requireView()
            val drawn = ink(text)
            editor.tapPastHelp(panel.findViewById(R.id.text_change_case))
            assertEquals("QUILT SHOW\nSATURDAY AT TEN", text.component.text)
            assertNotEquals(drawn, ink(text))
            val gap = lineGap(text)
            editor.dragAt(panel.findViewById(R.id.lines_progress_bar), 0.5f, 0.75f)
            assertTrue("${lineGap(text)} after $gap", lineGap(text) > gap)
            val (width, size) = ink(text).second.let { it.last() - it.first() } to text.component.letterScale
            editor.dragAt(panel.findViewById(R.id.letters_progress_bar), 0.5f, 0.6f)
            assertTrue(ink(text).second.let { it.last() - it.first() } > width)
            assertEquals(size, text.component.letterScale)
        }
    }

    /** C3: two quick key steps on the text size picker each reach the size bar and the text. */
    @Test
    fun textSizePickerQuickStepsReachTheBarAndTheText() {
        ContentServer.start().use {
            val editor = openTextPanel()
            val text = editor.page.layers.filterIsInstance<StyleTextLayer<*>>().single()
            val panel = editor.panel() as TextOptionsFragment
            editor.tapPastHelp(panel.requireView().findViewById(R.id.text_size))
            val picker = panel.textSizeNumberPicker
            val start = picker.value
            // the second step's value comes within 400 ms of the first's
            repeat(2) { picker.keyStep(panel.requireView()) }
            assertEquals(start + 2, picker.value)
            assertEquals(picker.value, panel.textSizeProgress.getShiftedProgress(TextSizeScale.minScaleValue))
            assertEquals(picker.value, TextSizeScale.textSizeToScale(text.component.letterScale))
        }
    }

    /** C3: after the fonts panel's Apply, the text panel comes back with every control whole on the screen. */
    @Test
    fun textPanelAfterFontsApplyShowsAllItsControls() {
        ContentServer.start().use {
            val editor = openTextPanel()
            editor.tapPastHelp(editor.panel()!!.requireView().findViewById(R.id.text_fonts))
            idleUntil { editor.panel() is FontsFragment }
            editor.tapPastHelp(editor.panel()!!.requireView().findViewById(R.id.apply))
            idleUntil { editor.panel() is TextOptionsFragment }
            assertControlsWhole(editor)
        }
    }

    /** C3: a finger's tap on a preset swatch of the text's Color panel colours the letters. */
    @Test
    fun colorPanelSwatchColoursTheLetters() {
        ContentServer.start().use {
            val editor = openTextPanel()
            val text = editor.page.layers.filterIsInstance<StyleTextLayer<*>>().single()
            editor.pickSwatch(R.id.text_color, 14)
            assertTrue(ColorPickerView.PALETTE_COLORS[14] in editor.colours(text.bounds))
        }
    }

    /** C3: the Background panel's pick colours the shape behind the text, not the Color panel's pick. */
    @Test
    fun backgroundPanelSwatchColoursTheShapeBehindTheText() {
        ContentServer.start().use {
            val editor = openTextPanel()
            val text = editor.page.layers.filterIsInstance<StyleTextLayer<*>>().single()
            editor.pickSwatch(R.id.text_color, 14)
            editor.pickSwatch(R.id.text_background, 26)
            // the shape just left of the text's box: the pick at the panel's alpha over the page
            val picked = ColorUtils.setAlphaComponent(ColorPickerView.PALETTE_COLORS[26], text.component.opacity)
            assertEquals(ColorUtils.compositeColors(picked, editor.pixel(2, 2)),
                editor.pixel(text.bounds.left.toInt() - 3, text.bounds.centerY().toInt()))
        }
    }

    /** C3: on the text's Border panel, a swatch and a finger's drag on the size bar outline the letters in the swatch's colour. */
    @Test
    fun borderPanelSizeBarOutlinesTheLettersInThePick() {
        ContentServer.start().use {
            val editor = openTextPanel()
            val text = editor.page.layers.filterIsInstance<StyleTextLayer<*>>().single()
            editor.pickSwatch(R.id.text_border, 14, R.id.bottom_bar_seek_bar)
            assertTrue(ColorPickerView.PALETTE_COLORS[14] in editor.colours(text.bounds))
        }
    }

    /** C3: on the text's Shadow panel, a swatch and a finger's drag on the blur bar spread the shadow beside the letters. */
    @Test
    fun shadowPanelBlurBarSpreadsTheShadowBesideTheLetters() {
        ContentServer.start().use {
            val editor = openTextPanel()
            val text = editor.page.layers.filterIsInstance<StyleTextLayer<*>>().single()
            editor.pickSwatch(R.id.text_shadow, 14, R.id.scroll_bar_2)
            // the swatch's yellow, blurred, tints the page left of the letters: less blue, and not less red as black would
            val page = editor.pixel(2, 2)
            val beside = editor.pixel(text.bounds.left.toInt() - 3, text.bounds.centerY().toInt())
            assertTrue(Integer.toHexString(beside), Color.red(beside) >= Color.red(page) && Color.blue(beside) < Color.blue(page))
        }
    }

    /** A new text typed as [typed], then a tap on it; returns the editor once its text panel shows. */
    private fun openTextPanel(typed: String = "Harvest\nSupper"): EditorActivity {
        val editor = openBlankDesign()
        editor.findViewById<View>(R.id.add_text).performClick()
        var input: EditText? = null
        idleUntil { input = editor.findViewById<View>(R.id.bottom_bar).findViewById(R.id.editText); input != null }
        input!!.setText(typed)
        val text = editor.page.layers.filterIsInstance<StyleTextLayer<*>>().single()
        idleUntil { text.component.text == typed }
        val inText = text.bounds.centerX() to text.bounds.centerY()
        editor.select(3f to 3f, inText)
        editor.select(inText, 3f to 3f)
        idleUntil { editor.panel() is TextOptionsFragment && editor.findViewById<View>(R.id.fragment_layout).height > 0 }
        return editor
    }

    /**
     * A key's step up on this picker as drawn from [root], then 7 frames of 50 ms: the picker steps by scrolling, which
     * moves on as it is drawn.
     */
    private fun NumberPicker.keyStep(root: View) {
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        root.draw(frame)
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        repeat(7) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            root.draw(frame)
        }
    }

    /** The rows and the columns where [text] draws ink, each sorted. */
    private fun ink(text: StyleTextLayer<*>): Pair<List<Int>, List<Int>> {
        val c = text.component
        val b = Bitmap.createBitmap(c.layerId, c.layerOrder, Bitmap.Config.ARGB_8888).also { c.drawContent(Canvas(it)) }
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val inked = px.indices.filter { Color.alpha(px[it]) > 128 }
        return inked.map { it / b.width }.distinct().sorted() to inked.map { it % b.width }.distinct().sorted()
    }

    /** The widest run of rows without ink between [text]'s drawn lines. */
    private fun lineGap(text: StyleTextLayer<*>) = ink(text).first.zipWithNext { a, b -> b - a }.max()

    /** The text panel's tool row and controls each lie whole on the screen. */
    private fun assertControlsWhole(editor: EditorActivity) {
        val panel = editor.panel()!!.requireView()
        for (id in listOf(R.id.keyboard, R.id.text_size, R.id.lines_spacing, R.id.text_alignment, R.id.text_change_case,
                R.id.letters_spacing, R.id.rotate)) {
            val view = panel.findViewById<View>(id)
            val shown = Rect()
            assertTrue(editor.resources.getResourceEntryName(id), view.getGlobalVisibleRect(shown) && shown.height() == view.height)
        }
    }

    /** From the text panel, [panel]'s preset tab, its [swatch], a finger's drag on [bar] from 20% to 90%, then Apply. */
    private fun EditorActivity.pickSwatch(panel: Int, swatch: Int, bar: Int = 0) {
        tapPastHelp(panel()!!.requireView().findViewById(panel))
        idleUntil { panel() is FillFragment }
        tapPastHelp(findViewById(R.id.presetTab))
        tapAt((findViewById<ViewGroup>(R.id.paletteContainer).getChildAt(1) as ViewGroup).getChildAt(swatch))
        if (bar != 0) dragAt(findViewById(bar), 0.2f, 0.9f)
        tapAt(panel()!!.requireView().findViewById(R.id.bottom_bar_apply_button))
        idleUntil { panel() is TextOptionsFragment }
    }

    /** The colours the page draws within [r]. */
    private fun EditorActivity.colours(r: RectF): Set<Int> {
        val shot = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { page.draw(Canvas(it)) }
        return (r.left.toInt() until r.right.toInt()).flatMap { x ->
            (r.top.toInt() until r.bottom.toInt()).map { shot.getPixel(x, it) }
        }.toSet()
    }

    /** A finger's tap at the middle of [view] through the window; a help shown over the screen takes a first tap. */
    private fun EditorActivity.tapPastHelp(view: View) {
        val decor = window.decorView as ViewGroup
        do {
            val help = decor.getChildAt(decor.childCount - 1) is MaterialIntroView
            tapAt(view)
        } while (help)
    }
}
