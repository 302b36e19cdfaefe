package com.ixlevia.posters.utils.ads

/*
 * Notified when an ad has finished loading
 */
fun interface AdLoadedListener {
    /**
     * Takes no arguments, so implementers must track which ad finished themselves.
     */
    fun onAdLoaded()
}
