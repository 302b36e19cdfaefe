package com.ixlevia.photostudio.utils.preset

import app.context.StudioLib
import logging.Logger

/**
 * Analytics logging for Presets feature.
 */
object PresetAnalytics {
    /**
     * Logs that a preset was added and remembers its name.
     */
    @JvmStatic
    fun onPresetAdded(presetName: String) {
        // Empty names are neither logged nor remembered.
        if (presetName.isEmpty()) return

        Logger.instance.logInfo("Preset added: name=$presetName")
        addedPresets.add(presetName)
    }

    /**
     * Log when preset is opened.
     * @param placeTag Event tag
     * @param presetName Preset name
     */
    @JvmStatic
    fun logPresetOpened(placeTag: String, presetName: String) {
        Logger.instance.logDebug("Preset opened: name=$presetName")
        // Event parameters alternate key and value: id, then status.
        StudioLib.logEventPairs(placeTag, arrayOf("id", presetName, "status", "opened"))
    }

    /**
     * Log when preset is saved.
     * @param placeTag Event tag
     * @param presetName Preset name
     */
    @JvmStatic
    fun logPresetSaved(placeTag: String, presetName: String) {
        Logger.instance.logDebug("Preset saved: tag=$placeTag, name=$presetName")
        StudioLib.logEventPairs(placeTag, arrayOf("id", presetName, "status", "saved"))
    }

    /**
     * A set, so adding one name repeatedly keeps a single entry.
     */
    private val addedPresets = mutableSetOf<String>()
}
