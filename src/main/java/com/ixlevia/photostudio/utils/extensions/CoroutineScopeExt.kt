package com.ixlevia.photostudio.utils.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the specified [block] wrapped in [runCatching], calling [onStart] before it and
 * [onFinally] after it.
 *
 * - If the block completes, [onSuccess] receives the value of the returned [Result],
 *   or `null` if that result is a failure.
 * - If the block throws and [onError] is provided, it will be invoked with the exception.
 *
 * @param onStart Called before the block starts executing.
 * @param block The suspending function to execute safely.
 * @param onSuccess Called with the value of the result returned by [block].
 * @param onError A lambda to handle exceptions that occur during execution.
 * @param onFinally Called after the block finishes, successfully or with an error.
 */
internal fun <T> CoroutineScope.runCatchingWithLoader(
    onStart: () -> Unit = {},
    block: suspend () -> Result<T>,
    onSuccess: (T?) -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onFinally: () -> Unit = {}
): Job = launch {
    // onStart runs inside the launched coroutine, on the scope's dispatcher, not at the call site.
    onStart()
    // A Result.failure returned by block is not an exception: onSuccess then gets null and onError
    // is not called. Only a throw reaches onError.
    runCatching {
        block()
    }
        .onSuccess { result -> onSuccess(result.getOrNull()) }
        .onFailure { e -> onError?.invoke(e) }
    // This is not a finally block, so an exception thrown by onStart, onSuccess or onError skips
    // onFinally.
    onFinally()
}
