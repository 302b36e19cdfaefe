/*
 * Forwards text edits to an EventSink: onTextChanged emits "text_changed" with true on every
 * change, while the before and after callbacks do nothing.
 */
package text.sink

import android.text.Editable
import android.text.TextWatcher
import input.EventSink

internal class SinkTextWatcher(val sink: EventSink) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        sink.emit("text_changed", true)
    }

    override fun afterTextChanged(s: Editable) {
    }
}
