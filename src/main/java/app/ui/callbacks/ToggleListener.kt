package app.ui.callbacks

/**
 * Toggle listener callback.
 */
interface ToggleListener {
    /**
     * Handles when an enabled state changes.
     *
     * @param isEnabled Whether or not the element is enabled.
     */
    fun onEnabledChanged(isEnabled: Boolean)

    /**
     * Handles when a selected state changes.
     *
     * @param isEnabled Whether or not the element is enabled.
     */
    fun onSelectedChanged(isEnabled: Boolean)
}
