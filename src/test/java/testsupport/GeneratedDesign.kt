package testsupport

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.DebugActivity
import com.ixlevia.posters.ui.activity.EditorActivity
import com.ixlevia.posters.ui.activity.StyleGenerationActivity
import com.ixlevia.posters.ui.fragment.StylePreviewDialogFragment
import com.ixlevia.posters.ui.view.StylePageLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * G1's route to a design: the debug screen's generation wizard, Next through its steps, Generate (the image from
 * the backend stand-in), the new style's preview and its use button; returns the editor once its page shows layers.
 * Needs the content server, the backend stand-in started before the App (BackendStub), native graphics (the texts
 * are sized on glyph metrics) and activity contexts.
 */
fun openGeneratedDesign(): Pair<EditorActivity, StylePageLayout> {
    val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
    debug.findViewById<View>(R.id.push_test9).performClick()
    val wizard = Robolectric.buildActivity(StyleGenerationActivity::class.java, shadowOf(debug).nextStartedActivity).setup().visible().get()
    repeat(3) {
        shadowOf(wizard).clickMenuItem(R.id.menu_action_next)
        shadowOf(Looper.getMainLooper()).idle()
    }
    val page = wizard.supportFragmentManager.findFragmentById(R.id.fragmentLayout)!!
    val grid = page.requireView().findViewById<RecyclerView>(R.id.stylesList)
    page.requireView().findViewById<Button>(R.id.generateButton).performClick()
    idleUntil(60_000) { grid.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
    grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val preview = page.parentFragmentManager.findFragmentByTag(StylePreviewDialogFragment.TAG) as StylePreviewDialogFragment
    preview.requireView().findViewById<View>(R.id.useTemplateBtn).performClick()
    val editor = Robolectric.buildActivity(EditorActivity::class.java, shadowOf(wizard).nextStartedActivity).setup().visible().get()
    var layout: StylePageLayout? = null
    idleUntil { layout = pageLayout(editor.window.decorView)?.takeIf { it.layers.isNotEmpty() }; layout != null }
    return editor to layout!!
}
