/*
 * Uninstalls style packs: turns off the user fonts their texts use, clears and resets each pack in
 * the packs store, then deletes its files. Entry points either run on a new thread with a callback
 * or run on the IO dispatcher, and all of them end in uninstall.
 */
package com.ixlevia.posters.utils

import android.provider.DocumentsContract
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import app.posters.copy.DocumentCopier
import app.context.StudioLib
import kotlin.concurrent.thread
import java.io.File

object StyleUninstaller {

    fun uninstallPack(
        pack: ContentItem<*>?,
        onUninstallStopped: () -> Unit = {}
    ) {
        // A null pack, or one the packs store does not report as available by its sku, is ignored,
        // and then the callback is never called.
        if (pack == null || !StudioLib.getPacksStore().isAvailableByName(pack.sku)) return

        // The callback later runs on this background thread, not on the caller's thread.
        thread { uninstallPackAndNotify(pack, onUninstallStopped) }
    }

    private fun uninstallPackAndNotify(pack: ContentItem<*>, onUninstallStopped: () -> Unit) {
        uninstall((pack as AppPackage))
        onUninstallStopped()
    }

    private fun uninstallPacksAndNotify(idList: Collection<Int>, onUninstallStopped: () -> Unit) {
        for (id in idList) {
            // Ids with no pack in the store, or whose pack is not an AppPackage, are skipped
            // without error.
            StudioLib.getPacksStore().getPack(id)?.let { if (it is AppPackage) uninstall(it) }
        }
        onUninstallStopped()
    }

    fun uninstallPacks(
        idList: Collection<Int>,
        onUninstallStopped: () -> Unit = {}
    ) {
        // With nothing to remove, the callback runs at once on the caller's thread.
        if (idList.isEmpty()) {
            onUninstallStopped()

            return
        }
        thread { uninstallPacksAndNotify(idList, onUninstallStopped) }
    }

    suspend fun startAsync(idList: Collection<Int>) {
        if (idList.isEmpty()) return

        withContext(Dispatchers.IO) {
            val packsManager = StudioLib.getPacksStore()
            for (id in idList) {
                packsManager.getPack(id)?.let { if (it is AppPackage) uninstall(it) }
            }
        }
    }

    suspend fun startAsync(pack: ContentItem<*>?) {
        withContext(Dispatchers.IO) {
            uninstall(pack as AppPackage)
        }
    }

    private fun uninstall(pack: AppPackage) {
        // The flag stays set while files are removed and is cleared in finally, even when a step
        // fails.
        pack.isDownloading = true
        try {
            val fontCatalog = StudioLib.getFontCatalog()
            (pack.content as Style).pages.forEach { page ->
                page.strings?.forEach { styleString ->
                    var id = fontCatalog.getCategoryIdByName(styleString.fontName)
                    // Only user fonts (PosterFontManager.isUserFontId) are deactivated.
                    // Other fonts used by the style stay active.
                    if (PosterFontManager.isUserFontId(id)) {
                        fontCatalog.setFontInactive(id)
                    }
                }
            }
            pack.clearStyle()
            StudioLib.getPacksStore().resetPack(pack)
            var path = pack.name
            // Without a stored name, the path falls back to the data dir plus the sku, so sku abc
            // gives <dataDir>/abc/.
            if (path.isEmpty()) {
                path = FileIOTools.getDataDir(StudioLib.getAppContext()) + "/" + pack.sku + "/"
            }
            val musicOrStyleDir = File(path)
            // A path that contains the app's package name is deleted with File; any other path
            // goes through DocumentsContract.
            if (musicOrStyleDir.path.contains(StudioLib.getAppContext().packageName)) {
                // Stored in the app's own storage
                if (!musicOrStyleDir.deleteRecursively()) {
                    // If the recursive delete fails, this removes only the direct children and
                    // then the directory, and ignores the results.
                    var files: Array<File>? = musicOrStyleDir.listFiles()
                    if (files != null) {
                        for (f in files) {
                            f.delete()
                        }
                    }
                    musicOrStyleDir.delete()
                }
            } else {
                // Stored outside the app, removed through the document provider
                val dir = DocumentCopier.getStyleFile(path)
                DocumentsContract.deleteDocument(StudioLib.getAppContext().contentResolver, dir?.uri!!)
            }
        } catch (e: Exception) {
            // Any exception from the steps above is logged with the pack id and is not rethrown.
            Logger.d("Can't uninstall pack " + pack.packId + ": " + e)
        } finally {
            pack.isDownloading = false
        }
    }
}
