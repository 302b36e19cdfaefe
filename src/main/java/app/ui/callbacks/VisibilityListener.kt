package app.ui.callbacks

/**
 * Visibility listener callback.
 */
fun interface VisibilityListener {
    /**
     * Handles changes to the visibility of an element.
     *
     * @param isVisible - Whether or not the element is visible.
     */
    fun onVisibilityChanged(isVisible: Boolean)
}
