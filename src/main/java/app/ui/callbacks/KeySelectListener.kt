package app.ui.callbacks

/**
 * Key selection listener.
 */
fun interface KeySelectListener {
    /**
     * Handles key selection.
     *
     * @param key The selected key.
     */
    fun onKeySelected(key: String)
}
