package app.listeners

import com.ixlevia.photostudio.data.TextCookie

/**
 * A host whose component selection can be waited for: it adds a text and returns once its layout
 * is done, and it waits for a state restore to put the saved texts back.
 */
interface AsyncComponentSelectionHandler {
    suspend fun addTextWithCallbackSuspend(textCookie: TextCookie?)

    suspend fun awaitRestoreJob()
}
