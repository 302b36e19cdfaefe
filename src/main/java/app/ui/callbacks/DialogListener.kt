package app.ui.callbacks

/**
 * Dialog listener.
 */
interface DialogListener {
    /**
     * Handles confirmation.
     */
    fun onConfirm()

    /**
     * Handles cancellation.
     */
    fun onCancel()
}
