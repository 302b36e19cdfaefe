package com.ixlevia.photostudio.utils.extensions

import androidx.viewpager2.widget.ViewPager2
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends the coroutine until the ViewPager2 has its first page selected
 * This is a one-time operation and will complete after the first page selection
 */
suspend fun ViewPager2.awaitPageSelected() {
    return suspendCoroutine { cont ->
        registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            private var selected = false
            override fun onPageSelected(position: Int) {
                if (selected) return
                selected = true
                // Resuming and unregistering are posted because ViewPager2 rejects removing
                // callbacks while it is dispatching to them.
                post {
                    cont.resume(Unit)
                    unregisterOnPageChangeCallback(this)
                }
            }
        })
    }
}

fun ViewPager2.onPageSelected(callback: (position: Int) -> Unit) {
    // This stays registered for the pager's lifetime and fires on every selection.
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            callback(position)
        }
    })
}
