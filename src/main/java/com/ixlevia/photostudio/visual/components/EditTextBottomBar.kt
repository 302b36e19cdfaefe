/*
 * Variant of BottomBar that attaches each edit field's watcher through a private delegate that
 * forwards every callback to it, instead of registering the watcher directly.
 */
package com.ixlevia.photostudio.visual.components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet

class EditTextBottomBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BottomBar(context, attrs, defStyleAttr) {
    /**
     * Each call creates a new delegate, so the EditText holds the delegate and not the caller's
     * watcher instance.
     */
    override fun addTextWatcher(editText: CustomEditText, watcher: TextWatcher) {
        editText.addTextChangedListener(TextWatcherDelegate(watcher))
    }

    /**
     * Passes all three callbacks through to the wrapped watcher with the same arguments.
     */
    private class TextWatcherDelegate(private val watcher: TextWatcher) : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            watcher.onTextChanged(s, start, before, count)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            watcher.beforeTextChanged(s, start, count, after)
        }

        override fun afterTextChanged(s: Editable) {
            watcher.afterTextChanged(s)
        }
    }
}
