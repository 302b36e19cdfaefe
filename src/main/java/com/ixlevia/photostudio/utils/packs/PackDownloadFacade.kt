/*
 * Provides one shared object that forwards pack and preset calls to a PackInstallTracker.
 * getInstance creates the object lazily with double-checked locking. setDownloadManager must run
 * before any other member, since each of those members reads the lateinit tracker.
 */
package com.ixlevia.photostudio.utils.packs

import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.net.PackInstallTracker

class PackDownloadFacade private constructor() {

    /**
     * Set only by setDownloadManager; any other call made before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var downloadManager: PackInstallTracker

    companion object {
        /**
         * Volatile makes an instance published inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var instance: PackDownloadFacade? = null
        private val lock = Any()

        @JvmStatic
        fun getInstance(): PackDownloadFacade {
            return instance ?: synchronized(lock) {
                // Checked again under the lock so two threads racing past the first null check
                // create only one instance.
                instance ?: PackDownloadFacade().also { instance = it }
            }
        }
    }

    fun download(pack: ContentItem<*>) {
        downloadManager.onPackStarted(pack)
    }

    fun cancel(pack: ContentItem<*>) {
        downloadManager.onPackFinished(pack)
    }

    suspend fun downloadSync(pack: ContentItem<*>) {
        downloadManager.onPackFinishedSuspend(pack)
    }

    fun downloadPreset(pack: ContentItem<*>, presetName: String) {
        downloadManager.onPresetInstalled(pack, presetName)
    }

    suspend fun downloadPresetSync(pack: ContentItem<*>, presetName: String) {
        downloadManager.onPresetInstalledSuspend(pack, presetName)
    }

    fun setDownloadManager(downloadManager: PackInstallTracker) {
        this.downloadManager = downloadManager
    }

    fun isBusy(): Boolean = downloadManager.isInstallerActive()

    fun isPackDownloaded(packId: Int): Boolean = downloadManager.isPackDownloading(packId)
}
