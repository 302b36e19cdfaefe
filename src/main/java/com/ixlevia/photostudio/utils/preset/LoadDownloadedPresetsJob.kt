/*
 * Loads each file in the app data's presets folder into the manager's presets and allPresets, then
 * loads the exported presets if the build enables them. The finally block always clears loading
 * and notifies the listener, even after a failure.
 */
package com.ixlevia.photostudio.utils.preset

import app.context.StudioLib
import com.ixlevia.photostudio.utils.FileIOTools
import logging.Logger
import java.io.File

fun loadDownloadedPresetsJob(presetManager: PresetManager) {
    try {
        val presetsDir = File(FileIOTools.getDataDir(app.context.StudioLib.getAppContext()), "presets")
        val filesList = presetsDir.list()
        if (filesList != null) {
            for (filename in filesList) {
                try {
                    val index = filename.indexOf(".")
                    // Cuts at the first dot, so "a.b.c" gives "a". A name without a dot makes
                    // substring throw, and that file is skipped.
                    val name = filename.substring(0, index)
                    presetManager.addPresetTo(
                        presetManager.presets,
                        name,
                        presetManager.getOperationsFromPath(File(presetsDir, filename).absolutePath)
                    )
                } catch (e: Exception) {
                    Logger.error(e)
                }

            }
            presetManager.allPresets.addAll(presetManager.presets.values)
        }
        // hasExported records whether the folder could be listed, not whether it held any files.
        presetManager.hasExported = filesList != null
        if (StudioLib.getBuildConfig().exportedPresetsEnabled) {
            presetManager.loadExportedPresets()
        }
    } catch (e: Exception) {
        Logger.error(e)
    } finally {
        presetManager.loading = false
        presetManager.notifyListener()
    }
}
