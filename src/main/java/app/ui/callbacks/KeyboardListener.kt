package app.ui.callbacks

import com.ixlevia.photostudio.visual.components.CustomEditText

/**
 * Keyboard listener.
 */
interface KeyboardListener {
    /**
     * Handles keyboard requests.
     *
     * @param editText The target edit text.
     * @param onKeyboardClosed Called when the keyboard is closed.
     */
    fun onKeyboardRequested(
        editText: CustomEditText?,
        onKeyboardClosed: () -> Unit,
    )

    /**
     * Handles requests to show the keyboard.
     */
    fun showKeyboard()
}
