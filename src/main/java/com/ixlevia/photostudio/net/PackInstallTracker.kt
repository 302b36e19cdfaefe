package com.ixlevia.photostudio.net

import app.context.StudioLib
import com.ixlevia.photostudio.data.ContentItem

/**
 * Tracks pack installation lifecycle and analytics.
 */
abstract class PackInstallTracker {

    /**
     * Called when pack download starts.
     */
    abstract fun onPackStarted(pack: ContentItem<*>)

    /**
     * Called when pack download finishes.
     */
    abstract fun onPackFinished(pack: ContentItem<*>)

    /**
     * Suspending variant of [onPackFinished]; delegates to it by default.
     */
    open suspend fun onPackFinishedSuspend(pack: ContentItem<*>) {
        onPackFinished(pack)
    }

    /**
     * Called when a preset-based pack is installed.
     * Default implementation does nothing.
     */
    open fun onPresetInstalled(pack: ContentItem<*>, presetName: String) {}

    /**
     * Suspending variant of [onPresetInstalled]; delegates to it by default.
     */
    open suspend fun onPresetInstalledSuspend(pack: ContentItem<*>, presetName: String) {
        onPresetInstalled(pack, presetName)
    }

    /**
     * Check if installer is currently active.
     */
    abstract fun isInstallerActive(): Boolean

    /**
     * Check if pack is currently downloading.
     */
    abstract fun isPackDownloading(packId: Int): Boolean

    /**
     * Report pack started event.
     */
    protected open fun reportStarted(packId: Int, additionalExtras: Map<String, String>?) {
        val extras = HashMap<String, String>()
        extras["state"] = "started"
        extras["packId"] = packId.toString()
        additionalExtras?.let { extras.putAll(it) }
        StudioLib.logEventMap("Add-Ons installs_V2", extras)
    }

    /**
     * Report pack installed event.
     */
    protected open fun reportInstalled(packId: Int, additionalExtras: Map<String, String>?) {
        val extras = HashMap<String, String>()
        extras["state"] = "installed"
        extras["packId"] = packId.toString()
        additionalExtras?.let { extras.putAll(it) }
        StudioLib.logEventMap("Add-Ons installs_V2", extras)
    }

    /**
     * Report pack error event.
     */
    protected open fun reportError(packId: Int, reason: Int, additionalExtras: Map<String, String>?) {
        val extras = HashMap<String, String>()
        extras["state"] = "error"
        extras["packId"] = packId.toString()
        extras["reason_v2"] = reason.toString()
        additionalExtras?.let { extras.putAll(it) }
        StudioLib.logEventMap("Add-Ons installs_V2", extras)
    }

    /**
     * Report pack cancelled event.
     */
    protected open fun reportCancelled(packId: Int, additionalExtras: Map<String, String>?) {
        val extras = HashMap<String, String>()
        extras["state"] = "cancelled"
        extras["packId"] = packId.toString()
        additionalExtras?.let { extras.putAll(it) }
        StudioLib.logEventMap("Add-Ons installs_V2", extras)
    }

    /**
     * Progress callback.
     */
    interface ProgressCallback<T> {
        fun onProgress(packId: Int, progress: Int, queued: Boolean, data: T?)
    }

    companion object
}
