/*
 * Reads preset operations from a URI and adds them to the exported presets under fileName, logging
 * any failure instead of throwing.
 */
package com.ixlevia.photostudio.utils.preset

import android.net.Uri
import logging.Logger

fun addPresetFileJob(presetManager: PresetManager, fileName: String, uri: Uri) {
    try {
        presetManager.addPresetTo(
            presetManager.exportedPresets,
            fileName,
            presetManager.getOperationsFromUri(uri)
        )
    } catch (e: Exception) {
        Logger.error(e)
    }
}
