package app.ui.callbacks

/**
 * Value callback.
 */
fun interface ValueListener {
    /**
     * Receives updates to a value-based setting.
     *
     * @param value The new value.
     */
    fun onValueChanged(value: Int)
}
