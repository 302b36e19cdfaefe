package com.ixlevia.posters.ui.activity

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import logging.Logger

/**
 * Uncaught coroutine failures are only logged through Logger; nothing is rethrown or shown to the
 * user.
 */
class ExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.e(exception)
    }
}
