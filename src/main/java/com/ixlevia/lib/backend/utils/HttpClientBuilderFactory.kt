package com.ixlevia.lib.backend.utils

import okhttp3.OkHttpClient

/**
 * Builders are derived from one shared OkHttpClient instance so that
 * its connection pool and thread pools are reused by all clients.
 */
internal object HttpClientBuilderFactory {
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Each call returns a new builder, so per-API settings stay separate while the pools are
     * shared.
     */
    internal fun createBuilder() = okHttpClient.newBuilder()
}
