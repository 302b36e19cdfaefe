package app.ui.callbacks

import com.ixlevia.posters.ui.listener.ValueType

/**
 * Alpha listener callback.
 */
fun interface AlphaListener {
    /**
     * Handles changes to an alpha value.
     *
     * @param alpha The new alpha value.
     * @param valueType The type of value being updated.
     */
    fun onAlphaChanged(alpha: Int, valueType: ValueType)
}
