/*
 * Splits a grid cookie into tile images on its own thread and forwards the resulting paths to the
 * wrapped listener. run collects the tile paths from ImageSplitter, and on success they go to
 * onPhotosExported. On failure, onExportError deletes any collected files before passing the error
 * on.
 */
package com.ixlevia.posters.utils

import app.ui.callbacks.ExportListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.FileIOTools
import cookie.GridSplitCookie
import logging.Logger
import app.context.StudioLib

class ResultPathCollector(
    private val cookie: GridSplitCookie,
    private val callback: ExportListener?
) : Runnable, ExportListener {

    private val pendingPaths = arrayListOf<PhotoPath>()

    override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
        val context = StudioLib.getAppContext()
        pendingPaths.forEach {
            FileIOTools.removeFile(context, it)
        }
        pendingPaths.clear()

        callback?.onExportError(ex, commandLog, useFfmpeg)
    }

    fun start() {
        Thread(this).start()
    }

    override fun onPhotosExported(pathList: List<PhotoPath>) {
        callback?.onPhotosExported(pathList)
    }

    override fun run() {
        try {
            val paths = ImageSplitter.splitIntoTiles(cookie)
            pendingPaths.addAll(paths)
        } catch (ex: Throwable) {
            onExportError(ex, null, false)
            Logger.logError(ex)
            return
        }
        // An empty result reports nothing to the callback, neither success nor error.
        if (pendingPaths.isNotEmpty()) onPhotosExported(pendingPaths)
    }
}
