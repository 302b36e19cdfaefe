/*
 * Every call forwards to whichever provider was set last; with none set, or after
 * setProvider(null), calls do nothing. setStringKey sends a null value as the text "null".
 */
package com.ixlevia.photostudio.utils

/**
 * Forwards log messages, exceptions and keys to the installed [AppLogger], if any.
 */
object LogFacade {
    private var provider: AppLogger? = null

    @JvmStatic
    fun setProvider(provider: AppLogger?) {
        this.provider = provider
    }

    @JvmStatic
    fun log(msg: String) {
        provider?.log(msg)
    }

    @JvmStatic
    fun logException(throwable: Throwable) {
        provider?.logError(throwable)
    }

    @JvmStatic
    fun setBooleanKey(key: String, value: Boolean) {
        provider?.logFlag(key, value)
    }

    @JvmStatic
    fun setIntKey(key: String, value: Int) {
        provider?.logInt(key, value)
    }

    @JvmStatic
    fun setStringKey(key: String, value: String?) {
        provider?.logMessage(key, value ?: "null")
    }
}
