/*
 * Builds an EventSink for a text field from its info, scale and focus state.
 */
package text.sink

import input.EventSink
import input.TextFieldInfo

interface SinkFactory {
    fun create(info: TextFieldInfo, scale: Float, focused: Boolean): EventSink
}
