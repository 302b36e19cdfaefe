/*
 * Suspending helpers turn one-shot layout and draw callbacks on a view into coroutine waits. Each
 * wait registers a listener, removes it once its condition holds, then resumes. The keyboard
 * helpers run these waits on the activity's content view under a timeout, and the lazy helpers
 * defer view lookups without locking.
 */
package com.ixlevia.photostudio

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes
import androidx.core.view.OneShotPreDrawListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * After 1000 ms this throws TimeoutCancellationException, and the cancellation removes the layout
 * listener through invokeOnCancellation in awaitViewGrow.
 */
suspend fun Activity.awaitKeyboardHide(): Unit =
    withTimeout(1000) {
        findViewById<View>(android.R.id.content).awaitViewGrow()
    }

suspend fun View.awaitViewGrow() = suspendCancellableCoroutine<Unit> { cont ->
    val layoutListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, l: Int, t: Int, r: Int, b: Int,
                                    ol: Int, ot: Int, or: Int, ob: Int) {
            // ob != 0 skips a first layout whose old bounds are zero. Only growth counts: an old
            // bottom of 1200 and a new one of 1800 resumes, while 1800 to 1200 keeps waiting.
            if (ob != 0 && b > ob) {
                v?.removeOnLayoutChangeListener(this)
                cont.resume(Unit)
            }
        }
    }
    cont.invokeOnCancellation { removeOnLayoutChangeListener(layoutListener) }
    addOnLayoutChangeListener(layoutListener)
}

/**
 * Returns the content view's new bottom after its first change, or throws after 2000 ms.
 */
suspend fun Activity.awaitKeyboardShow(): Int =
    withTimeout(2_000) {
        findViewById<View>(android.R.id.content).awaitBottomChange()
    }

suspend fun View.awaitBottomChange(): Int = suspendCancellableCoroutine { cont ->
    val layoutListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            l: Int,
            t: Int,
            r: Int,
            b: Int,
            ol: Int,
            ot: Int,
            or: Int,
            ob: Int
        ) {
            // Any nonzero difference counts, so both shrinking and growing resume, with the new
            // bottom b as the result.
            if (ob != 0 && abs(ob - b) > 0) {
                v?.removeOnLayoutChangeListener(this)
                cont.resume(b)
            }
        }
    }
    cont.invokeOnCancellation { removeOnLayoutChangeListener(layoutListener) }
    addOnLayoutChangeListener(layoutListener)
}

suspend fun View.awaitLaidOut() = suspendCoroutine<Unit> { cont ->
    if (isLaidOut && !isLayoutRequested) {
        cont.resume(Unit)
    } else {
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this)
                cont.resume(Unit)
            }
        })
    }
}

/**
 * Always waits for the next layout pass, even if the view is already laid out.
 */
suspend fun View.awaitLayoutChange() = suspendCoroutine<Unit> { cont ->
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            v.removeOnLayoutChangeListener(this)
            cont.resume(Unit)
        }
    })
}


suspend fun View.awaitNextDraw() = suspendCoroutine<Unit> { cont ->
    OneShotPreDrawListener.add(this) { cont.resume(Unit) }
    // Invalidating schedules a draw, so the pre-draw listener fires even when nothing else
    // changed.
    invalidate()
}


/**
 * There is no synchronization, so the value must be read from one thread only.
 */
fun <T> lazyNone(initializer: () -> T) = lazy(LazyThreadSafetyMode.NONE, initializer)

/**
 * The lookup runs on first access and its result is cached, so the first read must come after the
 * content view is set.
 */
fun <T : View> Activity.lazyFindView(@IdRes id: Int) = lazyNone { findViewById<T>(id) }
