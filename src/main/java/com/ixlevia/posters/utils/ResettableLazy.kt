/*
 * Caches the initializer's result on first read, and reset clears it so the next read recomputes;
 * a null result is recomputed on every read.
 */
package com.ixlevia.posters.utils

/**
 * Version of [Lazy] that can be reset.
 */
class ResettableLazy<T>(private val initializer: () -> T) : Lazy<T> {

    private var storedValue: Any? = null

    fun reset() {
        storedValue = null
    }

    override val value: T
        get() {
            if (storedValue == null) {
                storedValue = initializer()
            }
            @Suppress("UNCHECKED_CAST")
            return this.storedValue as T
        }

    override fun isInitialized() = storedValue != null
}
