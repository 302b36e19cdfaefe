package com.ixlevia.photostudio.utils.extensions

import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.packs.PackManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspending function that completes when the PackManager becomes ready.
 * If the manager is already ready, returns immediately.
 * 
 * @receiver PackManager instance to wait for
 */
suspend fun PackManager<*, *>.awaitPackCompletion() {
    if (isReady) return
    
    // This resumes on the first onPacksChanged after suspending.
    suspendCancellableCoroutine { continuation ->
        val packsListener = object : PackManager.PacksListener {
            override fun onPacksChanged() {
                continuation.resume(Unit)
            }
        }
        
        // This is registered before the listener is added, so cancellation always removes it.
        continuation.invokeOnCancellation { removeListener(packsListener) }
        addListener(packsListener)
    }
}
