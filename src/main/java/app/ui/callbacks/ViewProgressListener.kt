package app.ui.callbacks

import android.view.View

/**
 * View progress listener.
 */
interface ViewProgressListener {
    /**
     * Handles progress of a view.
     *
     * @param viewId The ID of the view.
     * @param progress The progress.
     */
    fun onViewProgress(viewId: Int, progress: Int)

    /**
     * Handles view actions.
     *
     * @param viewId The ID of the view.
     */
    fun onViewAction(viewId: Int)

    /**
     * Handles progress changes.
     *
     * @param viewId The ID of the view.
     * @param progress The progress.
     */
    fun onViewProgressChanged(viewId: Int, progress: Int)

    /**
     * Handles view clicks.
     *
     * @param view The view to handle clicks on.
     */
    fun onViewClick(view: View)
}
