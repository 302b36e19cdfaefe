/*
 * Focuses an edit field, forces the soft keyboard open and moves the cursor.
 */
package com.ixlevia.posters.ui.view

import android.view.inputmethod.InputMethodManager
import com.ixlevia.photostudio.visual.components.CustomEditText

fun showKeyboard(text: CustomEditText, imm: InputMethodManager) {
    text.requestFocus()
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    imm.showSoftInput(text, InputMethodManager.SHOW_FORCED)
    // This puts the cursor after the last character of the existing text.
    text.setSelection(text.length())
}
