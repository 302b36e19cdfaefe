package testsupport

import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.ui.activity.GroupsActivity
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.view.StylePageLayout
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The editor's page layout inside [view]. */
fun pageLayout(view: View): StylePageLayout? = view as? StylePageLayout
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { pageLayout(group.getChildAt(it)) } }

/**
 * From MainActivity's "select from style" through the groups to the served style's preview, whose use button opens
 * the editor; returns the editor once it shows the style's page.
 */
fun openServedStyle(id: Int): Pair<EditorActivity, StylePageLayout> {
    goOnline()
    val main = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
    idleUntil { App.getCacheStore().getNonEmptyGroups().isNotEmpty() }
    main.findViewById<View>(R.id.select_from_style).performClick()
    val groups = Robolectric.buildActivity(GroupsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    idleUntil { groups.findViewById<View>(id) != null }
    groups.findViewById<View>(id).performClick()
    idleUntil { groups.supportFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) != null }
    val preview = groups.supportFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) as DialogFragment
    preview.requireView().findViewById<View>(R.id.useTemplateBtn).performClick()
    return openEditor(shadowOf(groups).nextStartedActivity)
}

/** The device is online: its network has validated internet. */
fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

/** Starts the editor on [intent]; returns it once the style's preview has given way to its laid-out page. */
fun openEditor(intent: Intent): Pair<EditorActivity, StylePageLayout> {
    val editor = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().visible().get()
    idleUntil(60000) { editor.findViewById<View>(R.id.preview_layout).visibility == View.GONE && pageLayout(editor.window.decorView) != null }
    return editor to pageLayout(editor.window.decorView)!!
}

/** A user's pause between taps: the editor takes one selection in a tap's time and one click in 500 ms (real time). */
private fun pause() {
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
