/*
 * Holds an operation's outcome: a value, a failure with an optional cause, or cancellation.
 */
package com.ixlevia.photostudio.net

sealed class OperationResult<out T> {
    data class Success<T>(val value: T) : OperationResult<T>()
    class Failure(val exception: Throwable?) : OperationResult<Nothing>()
    object Canceled : OperationResult<Nothing>()
}
