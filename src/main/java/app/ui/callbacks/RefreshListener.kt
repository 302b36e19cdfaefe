package app.ui.callbacks

/**
 * Refresh listener callback.
 */
fun interface RefreshListener {
    /**
     * Handles requests to refresh content.
     */
    fun onRefresh()
}
