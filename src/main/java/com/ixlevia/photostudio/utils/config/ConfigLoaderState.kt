/*
 * Four states a config load can be in: queued, running, succeeded or failed.
 */
package com.ixlevia.photostudio.utils.config

enum class ConfigLoaderState {
    ENQUEUED, RUNNING, SUCCEEDED, FAILED
}
