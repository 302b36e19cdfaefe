package app.ui.callbacks

import com.ixlevia.photostudio.utils.SoftKeyboardWatcher

/**
 * Photo tools provider.
 */
interface PhotoToolsProvider {
    /**
     * Returns the provided [SoftKeyboardWatcher], if any.
     */
    fun getPhotoTools(): SoftKeyboardWatcher?
}
