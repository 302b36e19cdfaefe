/*
 * Focuses the edit text, forces the soft keyboard open through both toggleSoftInput and
 * showSoftInput, and places the cursor after the last character.
 */
package com.ixlevia.posters.ui.view

import android.view.inputmethod.InputMethodManager
import com.ixlevia.photostudio.visual.components.CustomEditText

private fun StyleController.showKeyboard(
    editText: CustomEditText,
    inputMethodManager: InputMethodManager
) {
    editText.run {
        requestFocus()
        inputMethodManager.run {
            toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            showSoftInput(editText, InputMethodManager.SHOW_FORCED)
        }
        setSelection(editText.length())
    }
}
