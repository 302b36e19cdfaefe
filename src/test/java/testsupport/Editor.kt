package testsupport

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.ui.activity.GroupsActivity
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.view.AppPackContentDialog
import com.ixlevia.posters.ui.view.StylePageLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The editor's page layout inside [view]. */
fun pageLayout(view: View): StylePageLayout? = view as? StylePageLayout
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { pageLayout(group.getChildAt(it)) } }

/**
 * From MainActivity's "select from style" through the groups to the served style's preview, whose use button opens
 * the editor; returns the editor once it shows the style's page.
 */
fun openServedStyle(id: Int): Pair<EditorActivity, StylePageLayout> {
    // the device is online: its network has validated internet
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    val main = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
    idleUntil { App.getCacheStore().getNonEmptyGroups().isNotEmpty() }
    main.findViewById<View>(R.id.select_from_style).performClick()
    val groups = Robolectric.buildActivity(GroupsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    idleUntil { groups.findViewById<View>(id) != null }
    groups.findViewById<View>(id).performClick()
    idleUntil { groups.supportFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) != null }
    val preview = groups.supportFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) as DialogFragment
    preview.requireView().findViewById<View>(R.id.useTemplateBtn).performClick()
    val editor = Robolectric.buildActivity(EditorActivity::class.java, shadowOf(groups).nextStartedActivity).setup().visible().get()
    return editor to editor.awaitStylePage()
}

/**
 * Waits until the editor's style preview gives way to its page, once laid out, and returns the page. The window is
 * drawn at each step, as a screen draws each frame (Robolectric draws none), so that the loaded preview's invalidate
 * reaches a pre-draw.
 */
fun EditorActivity.awaitStylePage(): StylePageLayout {
    val decor = window.decorView
    val screen = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
    idleUntil(60000) { decor.draw(screen); findViewById<View>(R.id.preview_layout).visibility == View.GONE && pageLayout(decor) != null }
    return pageLayout(decor)!!
}

/** A user's pause between taps: the editor takes one selection in a tap's time and one click in 500 ms (real time). */
fun pause() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    Thread.sleep(600)
}

/** The soft keyboard as the editor's keyboard watcher sees it: while shown, the window's visible frame is shorter than its root. */
private fun keyboard(editor: EditorActivity, shown: Boolean) {
    val decor = editor.window.decorView
    val frame = Rect().also { decor.getWindowVisibleDisplayFrame(it) }
    decor.layout(0, 0, decor.width, frame.height() + if (shown) 1000 else 0)
    decor.viewTreeObserver.dispatchOnGlobalLayout()
}

/**
 * Selects the page's text layer, opens the editor's text field (its bottom bar) from the text options' keyboard
 * item, types [newText] and applies it with the bar's forward button, which takes effect as the keyboard closes.
 */
fun editText(editor: EditorActivity, page: StylePageLayout, newText: String): StyleTextLayer<*> {
    val text = page.layers.filterIsInstance<StyleTextLayer<*>>().single()
    // a tap on the background, then on the text (the page may show the text selected already)
    for (layer in listOf(page.layers.first { it is BackgroundLayer }, text)) {
        pause()
        page.setSelectedLayer(layer, true)
    }
    idleUntil(30000) { editor.findViewById<View>(R.id.keyboard) != null }
    editor.findViewById<View>(R.id.keyboard).performClick()
    val input = editor.findViewById<View>(R.id.bottom_bar).findViewById<EditText>(R.id.editText)
    pause()
    keyboard(editor, true)
    input.setText(newText)
    editor.findViewById<View>(R.id.bottom_bar_forward_button).performClick()
    keyboard(editor, false)
    idleUntil { text.component.text == newText }
    assertEquals(newText, text.component.text)
    return text
}

/** The shown page of the editor. */
val EditorActivity.page: StylePageLayout get() = pageLayout(window.decorView)!!

/**
 * C1's route: the home screen's "+" opens the size dialog, create opens the editor on a new blank design of
 * 800 x 600, returned once its page is laid out.
 */
fun openBlankDesign(): EditorActivity = startBlankDesign().get()

/** [openBlankDesign], returning the editor's controller. */
fun startBlankDesign(): ActivityController<EditorActivity> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil(1000) { false }
    main.findViewById<View>(R.id.new_design).performClick()
    var dialog: View? = null
    idleUntil { dialog = (main.supportFragmentManager.findFragmentByTag(StyleDimensionsDialogFragment.tag) as DialogFragment?)?.view
        dialog?.findViewById<EditText>(R.id.width_edit)?.text?.isNotEmpty() == true }
    dialog!!.findViewById<EditText>(R.id.width_edit).setText("800")
    dialog!!.findViewById<EditText>(R.id.height_edit).setText("600")
    dialog!!.findViewById<View>(R.id.create_btn).performClick()
    var started: android.content.Intent? = null
    idleUntil { started = shadowOf(main).nextStartedActivity; started != null }
    val editor = Robolectric.buildActivity(EditorActivity::class.java, started).setup().visible()
    idleUntil { pageLayout(editor.get().window.decorView)?.let { it.stylePage != null && it.layers.isNotEmpty() } == true }
    return editor
}

/** A finger's tap at (x, y) of the page. */
fun StylePageLayout.tap(x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
    idleUntil(1000) { false }
}

/** A finger's tap through the window at the middle of [view]. */
fun Activity.tapAt(view: View) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val t = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 40, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
    idleUntil(1000) { false }
}

/** A finger's drag through the window along the middle of [view], from [from] to [to] of its width, in ten moves. */
fun Activity.dragAt(view: View, from: Float, to: Float) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val t = SystemClock.uptimeMillis()
    fun touch(action: Int, step: Int) = dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * step, action,
        at[0] + view.width * (from + (to - from) * step / 10), at[1] + view.height / 2f, 0))
    touch(MotionEvent.ACTION_DOWN, 0)
    for (step in 1..10) touch(MotionEvent.ACTION_MOVE, step)
    touch(MotionEvent.ACTION_UP, 10)
    idleUntil(1000) { false }
}

/** The user taps [inside] a layer after a tap [away] from it, so the page's selection changes to it. */
fun EditorActivity.select(inside: Pair<Float, Float>, away: Pair<Float, Float>) {
    page.tap(away.first, away.second)
    page.tap(inside.first, inside.second)
}

/** The options panel the editor shows under the page. */
fun EditorActivity.panel(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_layout)

/** The page's colour at (x, y) as drawn. */
fun EditorActivity.pixel(x: Int, y: Int): Int {
    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
    page.draw(Canvas(bitmap))
    return bitmap.getPixel(x, y)
}

/** Grants what the activity asked for, as the system's permission dialog does; returns the permissions. */
fun Activity.grantAskedPermissions(): List<String> {
    val ask = shadowOf(this).lastRequestedPermission
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*ask.requestedPermissions)
    onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    idleUntil(1000) { false }
    return ask.requestedPermissions.toList()
}

/** Answers the last activity the editor started for a result (the picker, the camera) with [result]. */
fun Activity.answer(result: Intent?) {
    val sent = generateSequence { shadowOf(this).nextStartedActivityForResult }.first { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
    shadowOf(this).receiveResult(sent.intent, Activity.RESULT_OK, result)
}

/** Presses a button of the pack dialog that [activity] shows and returns the button's label. */
fun pressInPackDialog(activity: AppCompatActivity, button: Int): String {
    var label: TextView? = null
    idleUntil {
        val dialog = activity.supportFragmentManager.findFragmentByTag(AppPackContentDialog.TAG) as? AppPackContentDialog
        label = dialog?.view?.findViewById(button)
        label != null
    }
    return label!!.text.toString().also { label!!.performClick() }
}
