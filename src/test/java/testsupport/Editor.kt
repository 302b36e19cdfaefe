package testsupport

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.view.StylePageLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The shown page of the editor. */
fun View.pageLayout(): StylePageLayout? = this as? StylePageLayout
    ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).pageLayout() } }

val EditorActivity.page: StylePageLayout get() = window.decorView.pageLayout()!!

/**
 * C1's route: the home screen's "+" opens the size dialog, create opens the editor on a new blank design of
 * 800 x 600, returned once its page is laid out.
 */
fun openBlankDesign(): EditorActivity {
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
    val editor = Robolectric.buildActivity(EditorActivity::class.java, started).setup().visible().get()
    idleUntil { editor.window.decorView.pageLayout()?.let { it.stylePage != null && it.layers.isNotEmpty() } == true }
    return editor
}

/** A finger's tap at (x, y) of the page. */
fun StylePageLayout.tap(x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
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
