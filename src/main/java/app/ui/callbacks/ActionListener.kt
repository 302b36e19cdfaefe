package app.ui.callbacks

/**
 * Callback for an action.
 */
fun interface ActionListener {
    /**
     * Handles the action.
     */
    fun onAction()
}
