package app.ui.callbacks

/**
 * Toggle button visibility callback.
 */
fun interface ToggleVisibilityListener {
    /**
     * Handles visibility changes of the toggle button.
     *
     * @param show Whether or not to show the toggle button.
     */
    fun onVisibilityToggled(show: Boolean)
}
