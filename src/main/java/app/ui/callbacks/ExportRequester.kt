package app.ui.callbacks

/**
 * Export requester.
 */
interface ExportRequester {
    /**
     * Sends requests related to photo export.
     *
     * @param callback - Listener to receive results from a photo export request.
     * @param photoBook - Whether or not the export is for a photo book.
     */
    fun requestExport(callback: ExportListener, photoBook: Boolean)
}
