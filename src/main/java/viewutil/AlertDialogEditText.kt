package viewutil

import android.app.AlertDialog
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout

/**
 * Inserts an [EditText] into the dialog with padding.
 *
 * @param editText The EditText to display
 * @param verticalMargin Vertical spacing in px
 * @param horizontalPadding Horizontal spacing in px
 */
fun AlertDialog.Builder.setEditTextPadded(
    editText: EditText,
    verticalMargin: Int = 100,
    horizontalPadding: Int = 40
): AlertDialog.Builder {
    editText.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

    val fl = FrameLayout(context).apply {
        addView(editText)
    }

    val params = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        // Margins are raw pixels, not dp, so the spacing looks different across screen densities.
        topMargin = verticalMargin
        leftMargin = horizontalPadding
        rightMargin = horizontalPadding
    }

    fl.layoutParams = params

    // The outer FrameLayout is the parent that applies fl's margins. Without it the dialog would
    // ignore them.
    setView(FrameLayout(context).apply { addView(fl) })

    return this
}
