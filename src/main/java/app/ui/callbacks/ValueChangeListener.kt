package app.ui.callbacks

import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.ui.listener.ValueType

/**
 * Value change listener.
 */
interface ValueChangeListener {
    /**
     * Handles updates to a new int value.
     *
     * @param value The new value.
     * @param valueType The type of value being updated.
     * @param cookie The parent style.
     * @param addToHistory Whether or not to save the new value to history.
     */
    fun onIntValueChanged(value: Int, valueType: ValueType, cookie: StyleBase? = null, addToHistory: Boolean = true)

    /**
     * Handles updates to a new text value.
     *
     * @param value The new value.
     * @param valueType The type of value being updated.
     * @param cookie The parent style.
     */
    fun onTextValueChanged(value: String, valueType: ValueType, cookie: StyleBase? = null)
}
