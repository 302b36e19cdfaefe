package com.ixlevia.photostudio

/**
 * A lazy value for objects used on one thread only (views, adapters): no locking on first access.
 */
fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
