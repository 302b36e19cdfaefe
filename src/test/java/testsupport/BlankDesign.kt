package testsupport

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.ui.view.StylePageLayout
import org.robolectric.Robolectric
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
    val t = android.os.SystemClock.uptimeMillis()
    dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, x, y, 0))
    idleUntil(1000) { false }
}
