package com.ixlevia.photostudio.utils

import android.content.IntentSender

/**
 * Starts the given [IntentSender].
 */
interface IntentSenderLauncher {
    /**
     * The caller supplies the sender, and no result is returned through this call.
     */
    fun startIntentSender(intentSender: IntentSender)
}
