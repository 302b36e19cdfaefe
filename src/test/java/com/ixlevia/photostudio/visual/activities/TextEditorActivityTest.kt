/*
 * Robolectric tests drive the text editor end to end, from the EDIT_TEXT intent to the result
 * cookie. Every test opens a ContentServer and starts the editor on a freshly written blank PNG,
 * then types text. Most tests then step forward to the tool row, open one panel and check the
 * selected text component, the drawn preview or the cookie JSON in the result intent. The helpers
 * share one pattern: await keeps idling the paused main looper until a lookup returns non-null,
 * and tapItem, panel and pickCell are built on it. Order matters: the tool row only exists after
 * text is typed and the forward button is pressed, and a panel fragment only appears after its
 * tool item is tapped.
 */
package com.ixlevia.photostudio.visual.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.dalrotec.list.MainMenuAdapter
import app.dalrotec.list.TextTemplateAdapter
import app.miniature.AbstractMiniatureItem
import app.miniature.IconItem
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType
import com.ixlevia.photostudio.utils.TextureRepository
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.FastAdapter
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.photostudio.visual.components.MultiTextEditorLayout
import com.ixlevia.photostudio.visual.fragment.ColorOptionsViewIds
import com.ixlevia.photostudio.visual.fragment.TextOptionsViewIds
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testsupport.answer
import testsupport.tapAt
import java.io.File
import java.time.Duration

/** D1: the EDIT_TEXT action opens the text editor on a photo; the typed text comes back as the cookie JSON. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class TextEditorActivityTest {
    /**
     * Polls [get] for up to ten seconds and returns its first non-null result. Each round moves
     * the main looper's clock on by 20 ms, so posted and delayed UI work runs. The 50 ms real
     * sleep lets work on other threads move on between rounds. Callers waiting on a Boolean map
     * false to null with takeIf, so await keeps polling. A lookup that never yields fails with an
     * AssertionError naming [what].
     */
    private fun <T> await(what: String, get: () -> T?): T {
        // The deadline is measured in wall-clock time, not in the looper's clock. So real
        // background work is what runs the limit down, not the simulated 20 ms steps.
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            get()?.let { return it }
            // Without this pause the loop would spin and could starve the threads it is waiting
            // on.
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Depth-first search, children in index order, for the first CustomEditText under [view]. A
     * null view or a tree without one gives null.
     */
    private fun findEditText(view: View?): CustomEditText? = when (view) {
        is CustomEditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /** Opens the text editor through the EDIT_TEXT action on a blank photo (startWith: a StartWithOption ordinal, -1 for none). */
    private fun openEditTextAction(startWith: Int = -1): TextEditorActivity {
        // The photo file is overwritten on each call, so tests never see a picture left behind by
        // an earlier run.
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "photo.png")
        // A 300 by 200 ARGB bitmap is fully transparent, which gives the editor a blank picture to
        // put text on.
        photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The cookie extra starts as an empty JSON array, and the tests expect exactly one cookie
        // back after Apply.
        val intent = Intent("com.ixlevia.photostudio.action.EDIT_TEXT")
            .putExtra("PS_EXTRA_FILE_PATH", photo.absolutePath)
            .putExtra("PS_EXTRA_COOKIE", "[]")
            .putExtra("PS_EXTRA_POSTERS_PACKAGE_NAME", app.packageName)
            .putExtra("START_WITH_OPTION_INDEX", startWith)
        // The class name comes from resolving the implicit EDIT_TEXT action against the manifest.
        // If no activity declares that action, the not-null assertion throws here.
        intent.setClassName(app, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // setup() takes the activity through creation to resume, and visible() shows its window so
        // views get measured, laid out and drawn.
        return Robolectric.buildActivity(TextEditorActivity::class.java, intent).setup().visible().get()
    }

    /**
     * Compares the button's current bitmap pixel for pixel with the bitmap decoded from resource
     * [drawable]. Both must be BitmapDrawables, or a cast throws.
     */
    private fun shows(button: ImageView, drawable: Int): Boolean =
        (button.drawable as BitmapDrawable).bitmap.sameAs((button.context.getDrawable(drawable) as BitmapDrawable).bitmap)

    /** Taps the item [id] of the tool row, scrolled into view. */
    private fun tapItem(activity: Activity, id: Int) {
        // Each lookup is by R.id.recycler_view in the activity, so the first such list in the view
        // tree is the one tapped.
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter
        // A MainMenuAdapter is searched by view id. Otherwise the adapter must be a FastAdapter
        // whose item identifiers are the view ids as longs, or the cast throws.
        val position = if (adapter is MainMenuAdapter) adapter.getPositionOf(id) else (adapter as FastAdapter<*>).getPosition(id.toLong())
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. So the row
        // is scrolled to and the looper idled, letting the layout pass bind it before the lookup.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        // The click goes straight to the item view rather than through touch dispatch. A row still
        // unbound here throws on the not-null assertion.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Idling lets the click's fragment transactions and posted work finish before the caller
        // looks at the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] in the editor's field and goes on to the tool row. */
    private fun openToolRow(activity: TextEditorActivity, text: String) {
        // The text field is only found once the editor's bottom bar has been inflated, so it is
        // awaited rather than looked up once.
        await("the text input") { findEditText(activity.findViewById(R.id.edit_text_bottom_bar)) }.setText(text)
        activity.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
        // The font item exists only once the tool row is showing, so its presence marks that the
        // forward step has finished.
        await("the tool row") { activity.findViewById<View>(R.id.font) }
    }

    /** Moves the bottom bar's slider [id] near its right end (pressed and released there). */
    private fun slide(activity: Activity, id: Int) {
        // A slider that is not yet laid out has zero width and would get its touch at x = 0, so
        // the wait lasts until it has width.
        val bar = await("the slider") { activity.findViewById<View>(id)?.takeIf { it.width > 0 } }
        // Down and up share one timestamp and one position, so the pair reads as a tap with no
        // movement.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The touch lands at 90% of the width, vertically centred; for example, a 400-pixel
            // bar is touched at x = 360. The events go straight to onTouchEvent, bypassing any
            // parent's interception.
            bar.onTouchEvent(MotionEvent.obtain(time, time, action, bar.width * 0.9f, bar.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun letterSpacingSliderWidensTheLetters() {
        // ContentServer.start() returns a closeable that use closes even when an assertion fails.
        ContentServer.start().use {
            val activity = openEditTextAction()
            await("the text input") { findEditText(activity.findViewById(R.id.edit_text_bottom_bar)) }.setText("Hello poster")
            activity.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
            // The text component is taken right after the forward click and is held across the
            // later steps, so the assertion reads the same object the slider changed.
            val text = activity.findViewById<MultiTextEditorLayout>(R.id.component_layout).getSelectedTextComponent()
            await("the tool row") { activity.findViewById<View>(R.id.font) }
            tapItem(activity, R.id.text_editor_letter_spacing)
            slide(activity, R.id.menu_letter_spacing)
            // A touch near the right end is expected to leave the letter spacing above zero.
            assertTrue(text.letterSpacing > 0f)
            // the slider (track, filled part, thumb) paints pixels
            val bar = activity.findViewById<View>(R.id.menu_letter_spacing)
            // The slider is drawn into a new transparent bitmap, and ink counts every pixel with
            // any alpha. An invisible or empty slider would count zero.
            assertTrue(ink(Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }) > 0)
        }
    }

    @Test
    fun alignmentItemsAlignTheText() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            // The text has two lines, each with its own width to align.
            await("the text input") { findEditText(activity.findViewById(R.id.edit_text_bottom_bar)) }.setText("Hello\nposter")
            activity.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
            val text = activity.findViewById<MultiTextEditorLayout>(R.id.component_layout).getSelectedTextComponent()
            // The alignment items live in the row opened by the bottom bar's transform button, not
            // in the first tool row.
            await("the transform button") { activity.findViewById<View>(R.id.bottom_bar_transform) }.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            tapItem(activity, R.id.text_align_right)
            // On left-to-right text, right alignment is Layout.Alignment.ALIGN_OPPOSITE, and
            // centring is ALIGN_CENTER.
            assertEquals(Layout.Alignment.ALIGN_OPPOSITE, text.alignment)
            tapItem(activity, R.id.text_align_center)
            assertEquals(Layout.Alignment.ALIGN_CENTER, text.alignment)
        }
    }

    @Test
    fun firstScreenCaseButtonChangesTheTextCase() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            await("the text input") { findEditText(activity.findViewById(R.id.edit_text_bottom_bar)) }.setText("Hello poster")
            // The case button is on the first screen, so this test never presses forward.
            val caseButton = activity.findViewById<ImageView>(R.id.textRegisterButton)
            val text = activity.findViewById<MultiTextEditorLayout>(R.id.component_layout).getSelectedTextComponent()
            caseButton.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // One tap turns "Hello poster" into all lower case, and the button's icon must become
            // the lowercase drawable.
            assertEquals("hello poster", text.text)
            assertTrue(shows(caseButton, R.drawable.ic_lowercase))
        }
    }

    @Test
    fun maskFlipButtonFlipsTheMask() {
        ContentServer.start().use {
            // The ordinal of StartWithOption.MASK goes in as START_WITH_OPTION_INDEX. After
            // forward, the test expects the flip button in the bar.
            val activity = openEditTextAction(TextEditorActivity.StartWithOption.MASK.ordinal)
            await("the text input") { findEditText(activity.findViewById(R.id.edit_text_bottom_bar)) }.setText("Hello poster")
            activity.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
            val text = activity.findViewById<MultiTextEditorLayout>(R.id.component_layout).getSelectedTextComponent()
            await("the flip button") { activity.findViewById<View>(R.id.bottom_bar_flip_horizontal) }.performClick()
            // The flip is read back from the selected text component right after the click, with
            // no idling in between.
            assertTrue(text.isMaskFlipHorizontal)
        }
    }

    @Test
    fun editTextActionReturnsTypedTextCookie() {
        ContentServer.start().use {
            val activity = openEditTextAction()

            val editText = await("the text input") { findEditText(activity.findViewById(R.id.edit_text_bottom_bar)) }
            editText.setText("Hello poster")
            activity.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
            // the text's tool list shows its items
            assertTrue(await("the font item") { activity.findViewById<View>(R.id.font) }.isShown)
            // the preview draws the typed letters, in the text's colour, inside the text's frame
            val layout = activity.findViewById<MultiTextEditorLayout>(R.id.component_layout)
            val text = layout.getSelectedTextComponent()
            // Draws the whole component layout, the picture and its text, into a bitmap the size
            // of the layout.
            val preview = Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888).also { layout.draw(Canvas(it)) }
            // textBounds is a float rectangle; rounding it gives the integer pixel frame that the
            // scan below covers.
            val frame = Rect().also { text.textBounds.round(it) }
            // Counts the pixels inside the frame that exactly equal the text's colour. Blended
            // edge pixels differ from it and do not count.
            val glyphPixels = (frame.left until frame.right).sumOf { x ->
                (frame.top until frame.bottom).count { y -> preview.getPixel(x, y) == text.textColor }
            }
            assertTrue(glyphPixels > 0)
            await("the apply button") { activity.findViewById<View>(R.id.bottom_bar_apply_button) }.performClick()
            // Pressing the editor's Apply must make the activity finish before its result can be
            // read.
            await("the editor to finish") { activity.isFinishing.takeIf { it } }

            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            val result = shadowOf(activity).resultIntent
            assertEquals("com.ixlevia.photostudio.action.EDIT_TEXT", result.action)
            // The cookie extra is a JSON array with one object per text, so one typed text gives
            // length 1 with that text under "text".
            val cookies = JSONArray(result.getStringExtra("PS_EXTRA_COOKIE"))
            assertEquals(1, cookies.length())
            assertEquals("Hello poster", cookies.getJSONObject(0).getString("text"))
            // The default of false means a missing extra fails the check just as a false one
            // would.
            assertEquals(true, result.getBooleanExtra("PS_EXTRA_IS_NEW", false))
        }
    }

    /** The view of the text options' child panel [tag], once it is shown. */
    private fun panel(activity: TextEditorActivity, tag: String): View = await(tag) {
        // Option panels are child fragments of the top-level fragments, so each one's child
        // manager is searched for [tag]. A panel whose view is not created yet gives null and
        // keeps await polling.
        activity.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag(tag)?.view }
    }

    /** Opens the Border panel of the text "Hello poster" on its colour category. */
    private fun borderColours(activity: TextEditorActivity): View {
        // The border panel is opened from the tool row, which needs the typed text first.
        openToolRow(activity, "Hello poster")
        tapItem(activity, R.id.text_editor_border)
        val border = panel(activity, "TextBorderOptionsFragment")
        val menu = border.findViewById<RecyclerView>(R.id.recycler_view)
        // ColorOptionsViewIds.colorMenuId is the colour category's item identifier in the border
        // menu's FastAdapter. The row is clicked without scrolling, so it must already be bound or
        // the not-null assertion throws.
        val fill = (menu.adapter as FastAdapter<*>).getPosition(ColorOptionsViewIds.colorMenuId.toLong())
        menu.findViewHolderForAdapterPosition(fill)!!.itemView.performClick()
        return border
    }

    /**
     * Depth-first search for the first view of [type] that passes [shown]. A view of the right
     * type that fails [shown] still has its children searched.
     */
    private fun <T : View> find(view: View, type: Class<T>, shown: (T) -> Boolean): T? = when {
        // Matching is by isInstance, so subclasses of [type] match too.
        type.isInstance(view) && shown(type.cast(view)!!) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type, shown) }
        else -> null
    }

    @Test
    fun borderPanelColourStaysOnTheTextAfterApply() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            val border = borderColours(activity)
            // the colour category opens on the picker: a touch in its square picks a colour, Apply puts it on the border
            val picker = await("the picker") { find(border, PaletteView::class.java) { it.isShown && it.width > 0 } }
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // The touch sits at half the width and a fifth of the height. dispatchTouchEvent
                // lets the palette route it as a real touch would.
                picker.dispatchTouchEvent(MotionEvent.obtain(time, time, action, picker.width * 0.5f, picker.height * 0.2f, 0))
            }
            val colour = picker.selectedColor
            // A real pick is expected to move the colour away from black.
            assertTrue(colour != Color.BLACK)
            val text = activity.findViewById<MultiTextEditorLayout>(R.id.component_layout).getSelectedTextComponent()
            // Apply is pressed three times, with idling after each, and is looked up again inside
            // the panel every time. Afterwards the panel must be detached, with the picked colour
            // kept on the text.
            repeat(3) {
                border.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(!border.isAttachedToWindow)
            assertEquals(colour, text.borderColor)
            // This is the editor's own Apply, looked up in the activity once the panel has gone.
            activity.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
            await("the editor to finish") { activity.isFinishing.takeIf { it } }
            val cookie = JSONArray(shadowOf(activity).resultIntent.getStringExtra("PS_EXTRA_COOKIE")).getJSONObject(0)
            // The colour must also survive into the cookie, as the integer borderColor.
            assertEquals(colour, cookie.getInt("borderColor"))
        }
    }

    /** D1: a finger's tap on the Border panel's Close reaches it: the panel closes, the tool row's bar comes back. */
    @Test
    fun borderPanelCloseTakesAFingersTap() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            openToolRow(activity, "Harvest Moon Dance")
            tapItem(activity, R.id.text_editor_border)
            val border = panel(activity, "TextBorderOptionsFragment")
            // The close button is awaited until it has width, so the tap has somewhere to land.
            activity.tapAt(await("the close button") { border.findViewById<View>(R.id.bottom_bar_reset_and_close_button)?.takeIf { it.width > 0 } })
            assertTrue(!border.isAttachedToWindow)
            // Closing the panel must bring back the tool row's bar, which the transform button
            // being shown stands for.
            assertTrue(activity.findViewById<View>(R.id.bottom_bar_transform).isShown)
        }
    }

    /** D1: after the colour picker's loupe is applied, Apply steps on through the Border panel and closes it. */
    @Test
    fun borderPanelClosesByApplyAfterTheColourPicker() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            val border = borderColours(activity)
            // The colour picker button is pressed before the Apply presses below.
            await("the colour picker button") { border.findViewById<View>(R.id.bottom_bar_color_picker) }.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Up to six Apply presses, each made only while the panel is still attached, so no
            // press goes to a panel that has already closed. The panel must be gone by the end.
            repeat(6) {
                if (border.isAttachedToWindow) {
                    border.findViewById<View>(R.id.bottom_bar_apply_button).performClick()
                    shadowOf(Looper.getMainLooper()).idle()
                }
            }
            assertTrue(!border.isAttachedToWindow)
        }
    }

    @Test
    fun pickedStyleClosesTheStylesDialogAndStaysOnTheText() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            openToolRow(activity, "Hello poster")
            tapItem(activity, R.id.text_editor_styles)
            val styles = panel(activity, "TextStylesDialog")
            // Waits for a shown list backed by TextTemplateAdapter with more than one child, so
            // position 1 is bound.
            val list = await("the styles") { find(styles, RecyclerView::class.java) { it.isShown && it.adapter is TextTemplateAdapter && it.childCount > 1 } }
            // The cookie at position 1 is read before the click, so its gradientId can be compared
            // with the text's afterwards.
            val picked = (list.adapter as TextTemplateAdapter).getCookie(1)
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Picking a style must both close the dialog and put the style on the selected text.
            assertTrue(!styles.isAttachedToWindow)
            val text = activity.findViewById<MultiTextEditorLayout>(R.id.component_layout).getSelectedTextComponent()
            assertEquals(picked.gradientId, text.gradientId)
        }
    }

    /**
     * D5: with pictures picked as textures, the fill panel's menu button lists "remove texture" and "remove all
     * textures"; each, confirmed, takes its textures out of the panel's list.
     */
    @Test
    fun textureMenuRemovesPickedTextures() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            // browseFill types "Texture", opens the fill panel on Browse, and returns the panel
            // and its list.
            val (fill, list) = browseFill(activity)
            // The lambda reads the adapter afresh on each call, so later checks see items that
            // were added or removed.
            val items = { (list.adapter as FastAdapter<*>).let { a -> (0 until a.itemCount).map { a.getItem(it) as GenericItem } } }
            // Keeps only the miniature ids that TextureRepository reports as custom, which are the
            // pictures picked in this test.
            val custom = { items().filterIsInstance<AbstractMiniatureItem<*>>().map { it.miniature.id }.filter { TextureRepository.isCustomId(it) } }
            for (n in 1..2) {
                // The first item whose class is exactly IconItem is scrolled into view, so
                // pickPicture can find it among the bound children.
                list.scrollToPosition(items().indexOfFirst { it.javaClass == IconItem::class.java })
                pickPicture(activity, list, "texture$n.png")
                // The count of custom textures must reach n: one after the first pick, two after
                // the second.
                await("picked texture $n") { custom().takeIf { it.size == n } }
            }
            // Each pair is a menu label and the number of custom textures it should leave: "remove
            // texture" leaves 1 of 2, and "remove all textures" leaves 0.
            for ((label, left) in listOf(R.string.remove_texture to 1, R.string.remove_all_textures to 0)) {
                await("the menu button") { fill.requireView().findViewById<View>(R.id.bottom_bar_menu) }.performClick()
                // The menu is a DialogFragment tagged PopupMenuFragment in the fill panel's child
                // manager. It is awaited until its list has rows.
                val menu = await("the texture menu") { (fill.childFragmentManager.findFragmentByTag("PopupMenuFragment") as DialogFragment?)
                    ?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.takeIf { it.childCount > 0 } }
                val rows = (0 until menu.childCount).map { menu.getChildAt(it) }
                // The expected labels are the full list with its first 2 − rows.size entries
                // dropped. Two rows must read both labels in order; one row must read only "remove
                // all textures" (drop(1)).
                assertEquals(listOf(R.string.remove_texture, R.string.remove_all_textures).drop(2 - rows.size).map { activity.getString(it) },
                    rows.map { it.findViewById<TextView>(R.id.text).text.toString() })
                // The row clicked is the one whose text equals the label for this round.
                rows.first { it.findViewById<TextView>(R.id.text).text == activity.getString(label) }.performClick()
                // Idling shows the confirmation AlertDialog; pressing its positive button then
                // carries out the removal.
                shadowOf(Looper.getMainLooper()).idle()
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                await("$left custom textures") { custom().takeIf { it.size == left } }
            }
        }
    }

    /** How many pixels of [bitmap] are painted. */
    private fun ink(bitmap: Bitmap): Int =
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.count { Color.alpha(it) > 0 }

    /**
     * Draws the editor's component layout into a new bitmap of its size, for before-and-after
     * comparisons of a pick.
     */
    private fun preview(activity: TextEditorActivity): Bitmap = activity.findViewById<MultiTextEditorLayout>(R.id.component_layout)
        .let { layout -> Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888).also { layout.draw(Canvas(it)) } }

    /**
     * D1: the cell of item [id] in [list] shows its picture (in its image view [image]), set off from its ground as the
     * window draws it, and a tap on it changes what the preview draws; Apply (the panel's, then the editor's) hands back
     * the text's cookie. After the tap only that cell shows its selection mark [mark].
     */
    private fun pickCell(activity: TextEditorActivity, list: RecyclerView, id: Int, image: Int, mark: Int): JSONObject {
        // The cell is looked up again on every use, because scrolling and rebinding can put item
        // [id] in a different view.
        val cell = { list.findViewHolderForAdapterPosition((list.adapter as FastAdapter<*>).getPosition(id.toLong()))?.itemView }
        list.scrollToPosition((list.adapter as FastAdapter<*>).getPosition(id.toLong()))
        // Waits until the cell's image view holds a BitmapDrawable with a bitmap. Any other kind
        // of drawable keeps the wait going.
        val picture = await("the cell's picture") { (cell()?.findViewById<ImageView>(image)?.drawable as? BitmapDrawable)?.bitmap }
        assertTrue(ink(picture) > 0)
        // as the window draws the cell, its picture stands out from the ground under it
        val shades = cell()!!.let { v ->
            val window = Bitmap.createBitmap(v.rootView.width, v.rootView.height, Bitmap.Config.ARGB_8888).also { v.rootView.draw(Canvas(it)) }
            val at = IntArray(2).also { v.getLocationInWindow(it) }
            // Copies the cell's width-by-height block out of that render, starting at the cell's
            // window location.
            IntArray(v.width * v.height).also { window.getPixels(it, 0, v.width, at[0], at[1], v.width, v.height) }
        }.map { Color.red(it) + Color.green(it) + Color.blue(it) }
        // Each shade is red + green + blue, from 0 to 765, and the brightest and darkest must
        // differ by more than 255. For example, white (765) beside mid grey (384) gives 381, which
        // passes.
        assertTrue(shades.max() - shades.min() > 255)
        val before = preview(activity)
        cell()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The preview after the click must differ from the one before in at least one pixel.
        assertTrue(!preview(activity).sameAs(before))
        // Among the bound children, exactly the clicked cell shows [mark]. A child without a
        // [mark] view counts as unmarked.
        assertEquals(listOf(cell()), (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(mark)?.isShown == true })
        await("the editor to finish") {
            // Each poll clicks the first shown Apply button found in the window, the panel's first
            // and then the editor's, until the activity finishes.
            find(activity.window.decorView, View::class.java) { it.id == R.id.bottom_bar_apply_button && it.isShown }?.performClick()
            activity.isFinishing.takeIf { it }
        }
        return JSONArray(shadowOf(activity).resultIntent.getStringExtra("PS_EXTRA_COOKIE")).getJSONObject(0)
    }

    /** The Background panel's list, opened on its [tool] (Figure or Shape). */
    private fun backgroundList(activity: TextEditorActivity, tool: Int): RecyclerView {
        tapItem(activity, R.id.text_editor_background)
        val list = panel(activity, "TextBackgroundOptionsFragment").findViewById<RecyclerView>(R.id.recycler_view)
        // [tool] is an item identifier in the background panel's FastAdapter. Its cell is awaited
        // until bound, then clicked to open that list.
        await("the $tool item") { list.findViewHolderForAdapterPosition((list.adapter as FastAdapter<*>).getPosition(tool.toLong())) }.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    @Test
    fun figurePickDrawsItsFigureBehindTheText() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            openToolRow(activity, "Book Fair")
            // The ordinal of ShapeType.ROUND_RECT serves as the cell's item id, and the cookie
            // names the shape under shapeType.stName.
            val cookie = pickCell(activity, backgroundList(activity, TextOptionsViewIds.secondId), ShapeType.ROUND_RECT.ordinal, R.id.image, R.id.selection)
            assertEquals(ShapeType.ROUND_RECT.name, cookie.getJSONObject("shapeType").getString("stName"))
        }
    }

    @Test
    fun shapePickDrawsItsBubbleBehindTheText() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            openToolRow(activity, "Book Fair")
            // The cell with item id 4 is picked, and the cookie must carry 4 as bubbleId, with
            // bubbleColor white.
            val cookie = pickCell(activity, backgroundList(activity, TextOptionsViewIds.firstId), 4, R.id.image, R.id.selection)
            assertEquals(4, cookie.getInt("bubbleId"))
            assertEquals(Color.WHITE, cookie.getInt("bubbleColor"))
        }
    }

    @Test
    fun pathPickBendsTheText() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            openToolRow(activity, "Book Fair")
            tapItem(activity, R.id.text_editor_path)
            val list = panel(activity, "TextPathOptionsFragment").findViewById<RecyclerView>(R.id.recycler_view)
            // Path cell 0 is picked, and its id comes back inside the cookie's textPath object.
            val cookie = pickCell(activity, list, 0, R.id.image, R.id.selection)
            assertEquals(0, cookie.getJSONObject("textPath").getInt("textPathId"))
        }
    }

    @Test
    fun maskPickCutsTheText() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            openToolRow(activity, "Book Fair")
            tapItem(activity, R.id.text_editor_mask)
            // The mask list is the activity's first recycler_view, and its cells use image_view
            // and selection_overlay rather than image and selection.
            val cookie = pickCell(activity, activity.findViewById(R.id.recycler_view), 1, R.id.image_view, R.id.selection_overlay)
            assertEquals(1, cookie.getInt("maskId"))
        }
    }

    /** D5: a picture picked as a texture shows as a miniature in the fill panel's list, which keeps its height. */
    @Test
    fun pickedTextureKeepsMiniatureSize() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            val list = browseFill(activity).second
            // The list's height is recorded once it is laid out, before any picture is added.
            val height = await("the list") { list.height.takeIf { it > 0 } }
            pickPicture(activity, list, "texture.png")
            // Waits for a bound child whose item is a miniature with a custom id and a laid-out
            // height.
            val item = await("the picked texture") { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull {
                (FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(it)) as? AbstractMiniatureItem<*>)
                    ?.miniature?.id?.let(TextureRepository::isCustomId) == true && it.height > 0 } }
            shadowOf(Looper.getMainLooper()).idle()
            // The pick must not resize the list, and the new cell must end within the recorded
            // height.
            assertEquals(height, list.height)
            assertTrue(item.bottom <= height)
        }
    }

    /** D1: the Fill panel's tabs take a finger's tap, on the colour page too (above its palette): Texture opens the textures. */
    @Test
    fun fillTextureTabTakesAFingersTap() {
        ContentServer.start().use {
            val activity = openEditTextAction()
            openToolRow(activity, "Seed Swap Noon")
            tapItem(activity, R.id.text_editor_color)
            val fill = panel(activity, "TextFillOptionsFragment")
            // The colour tab is tapped first, so the Texture tap below is made from the colour
            // page.
            activity.tapAt(await("the colour tab") { fill.findViewById<View>(R.id.category_color).takeIf { it.width > 0 } })
            val texture = fill.findViewById<View>(R.id.category_texture)
            activity.tapAt(texture)
            // The Texture tab must end up selected, with the texture list shown.
            assertTrue(texture.isSelected)
            assertTrue(fill.findViewById<View>(R.id.recycler_view).isShown)
        }
    }

    /** The text's fill panel opened on Browse: the panel and its list. */
    private fun browseFill(activity: TextEditorActivity): Pair<Fragment, RecyclerView> {
        openToolRow(activity, "Texture")
        tapItem(activity, R.id.text_editor_color)
        // The Browse category is clicked once the fill panel has put it on screen.
        await("the browse category") { activity.findViewById<View>(R.id.category_browse) }.performClick()
        // The fill panel is a child of TextOptionsFragment. Either lookup throws if its fragment
        // is missing.
        val fill = activity.supportFragmentManager.findFragmentByTag("TextOptionsFragment")!!
            .childFragmentManager.findFragmentByTag("TextFillOptionsFragment")!!
        return fill to fill.requireView().findViewById(R.id.recycler_view)
    }

    /** A plain picture, [name], picked through the list's pick picture item (the content pack item beside it is an IconItem too). */
    private fun pickPicture(activity: TextEditorActivity, list: RecyclerView, name: String) {
        // Clicks the first bound child whose item class is exactly IconItem, which makes it the
        // pick-picture item.
        await("the pick picture item") { (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { FastAdapter.getHolderAdapterItem<GenericItem>(list.getChildViewHolder(it))?.javaClass == IconItem::class.java } }.performClick()
        val picture = File(RuntimeEnvironment.getApplication().cacheDir, name)
        // A 64 by 64 transparent PNG in the cache dir stands as the picked picture.
        picture.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picture's file Uri goes back to the activity as the answer to the pick.
        activity.answer(Intent().setData(Uri.fromFile(picture)))
    }
}
