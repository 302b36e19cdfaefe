package app.ui.callbacks

/**
 * Show and hide listener.
 */
interface VisibilityActionListener {
    /**
     * Handles when an element is shown.
     */
    fun onShow()

    /**
     * Handles when an element is hidden.
     */
    fun onHide()
}
