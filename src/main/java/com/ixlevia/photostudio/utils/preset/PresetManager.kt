/*
 * Keeps an in-memory catalogue of presets keyed by name, filled from two sources: .hps files in
 * the app data folder's presets directory, and files in a user-chosen exported folder whose tree
 * URI comes from remote config. The downloader reports each finished download, and that preset is
 * then loaded from the data folder. Both sources go through putPreset, which builds a Preset with
 * a preview path and selected indices. getPreset checks the data-folder map first, then the
 * exported one. The companion's checkPreset sorts a preset's pack ids into unavailable and missing
 * lists.
 */
package com.ixlevia.photostudio.utils.preset

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.context.StudioLib
import app.serialization.EditorGson
import com.google.gson.Gson
import com.ixlevia.photostudio.data.Operation
import com.ixlevia.photostudio.data.preset.Preset
import com.ixlevia.photostudio.net.PresetDownloader
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.packs.PackDescriptor as PackageDescriptor
import logging.Logger
import java.io.File
import java.util.Vector

/**
 * One shared instance is reached through getInstance, so every caller sees the same maps and
 * downloader.
 */
class PresetManager private constructor() : PresetDownloader.PresetDownloadListener {
    /**
     * Starts true and is cleared in loadExportedPresets' finally block, so it turns false after
     * the first attempt whether that attempt loaded, returned early or threw.
     */
    @Volatile
    private var isLoading = true

    /**
     * True only when the exported folder and its presets child both resolved to a listing, even an
     * empty one.
     */
    private var hasExportedPresets = false

    // Presets loaded from the app's data folder, by name
    private val presets = mutableMapOf<String, Preset>()

    // Presets loaded from the exported presets folder, by name
    private val exportedPresets = mutableMapOf<String, Preset>()

    private val allPresets = mutableListOf<Preset>()

    private val downloadManager = PresetDownloader()

    private var gson: Gson = EditorGson.gson

    /**
     * Registers this instance, so each completed download reaches onPresetDownloaded.
     */
    init {
        downloadManager.listener = this
    }

    companion object {
        private val instance: PresetManager = PresetManager()

        fun getInstance() = instance

        /**
         * A pack id goes to missing when the store has no pack for it. It goes to unavailable when
         * the pack is not installed, or when it is restricted and the preset's dependencies for it
         * are absent or name a file id outside the descriptor. Ids of zero or below are skipped.
         */
        fun checkPreset(preset: Preset): PresetCheckResult {
            val unavailablePacks = mutableListOf<Int>()
            val missingPacks = mutableListOf<Int>()

            val operationsManager = StudioLib.getOperations()
            val dependencies = operationsManager.getDependencies(preset.operations)

            for (packId in preset.packageIds) {
                if (packId <= 0) continue

                val pack = StudioLib.getPacksStore().getPack(packId)
                if (pack == null) {
                    missingPacks.add(packId)
                } else if (!pack.isInstalled) {
                    unavailablePacks.add(packId)
                } else if (pack.isRestricted) {
                    // Throws ClassCastException if a restricted pack's content is not a
                    // PackDescriptor.
                    val descriptor = pack.content as PackageDescriptor
                    val packIds = dependencies[packId]
                    // Nothing to add when every file the preset uses is part of the pack
                    if (packIds != null && packIds.all { descriptor.fileIds.contains(it) }) continue
                    unavailablePacks.add(packId)
                }
            }

            // The preset itself is also treated as a pack. The pack is found by the preset name
            // or, when the operations can be applied, created under Preset.nameToId and added to
            // the store unlocked, so calling checkPreset can change the packs store.
            val packsStore = StudioLib.getPacksStore()
            val fakePack = packsStore.getPackByName(preset.name)
            if (operationsManager.canApplyOperations(preset.operations) || fakePack != null) {
                val packId = fakePack?.id ?: Preset.nameToId(preset.name)
                var pack = fakePack
                if (pack == null) {
                    pack = packsStore.createPackWithVersion(packId, "${preset.name}_v2", preset.name, 24)
                    pack.setLocked(false)
                    packsStore.addPack(pack)
                }

                // Even when every listed pack passes, an uninstalled preset pack makes the result
                // unavailable.
                if (!pack.isInstalled) {
                    unavailablePacks.add(packId)
                }
            }

            return PresetCheckResult(unavailablePacks, missingPacks)
        }

        /**
         * checkPreset passes its unavailable list here. isAvailable is true only when both lists are
         * empty.
         */
        class PresetCheckResult(
            val availablePackages: List<Int>,
            private val notFoundPackages: List<Int>
        ) {
            val isAvailable get() = availablePackages.isEmpty() && notFoundPackages.isEmpty()
        }

    }

    interface PresetListener

    /**
     * Null or empty operation lists are dropped without touching the map. Any other list replaces
     * the entry of the same name, whether or not it can be applied. The apply check only decides
     * whether the operations are saved against an installed pack with id nameToId(name).
     */
    private fun putPreset(map: MutableMap<String, Preset>, name: String, operations: Vector<Operation>?) {
        if (operations.isNullOrEmpty()) return
        val operationsManager = StudioLib.getOperations()
        if (operationsManager.canApplyOperations(operations)) {
            val packId = Preset.nameToId(name)
            val pack = StudioLib.getPacksStore().getPack(packId)
            if (pack != null && pack.isInstalled) {
                operationsManager.onOperationsSaved(operations, pack.name)
                operationsManager.canRestoreOperations(operations)
            }
        }

        // The name and ".jpg" are appended to baseUrl directly, with no separator added.
        val previewPath = "${StudioLib.getApiClient().baseUrl}$name.jpg"
        val selectedIndices = operationsManager.getSelectedIndices(operations)
        map[name] = Preset(name, operations, selectedIndices, previewPath)
    }

    @Suppress("DEPRECATION")
    private fun loadOperationsFromUri(uri: Uri): Vector<Operation> {
        // Keeps the importer's order, one operation per imported entry.
        val imported = PresetImporter.importFromUri(uri, gson)
        return Vector(imported.map { it.operation })
    }

    @Suppress("DEPRECATION")
    private fun loadOperationsFromPath(filePath: String): Vector<Operation> {
        val imported = PresetImporter.importFromPath(filePath, gson)
        return Vector(imported.map { it.operation })
    }

    /**
     * Any exception, such as a missing file, is logged and leaves the map unchanged.
     */
    private fun loadPresetFromFile(name: String) {
        try {
            val srcFile = File(FileIOTools.getDataDir(StudioLib.getAppContext()), "presets").run {
                File(this, "$name.hps")
            }
            putPreset(presets, name, loadOperationsFromPath(srcFile.absolutePath))
        } catch (e: Exception) {
            Logger.instance.logException(e)
        }
    }

    override fun onPresetDownloaded(name: String) {
        loadPresetFromFile(name)
    }

    fun downloadPreset(name: String) {
        downloadManager.queuePresetDownload(name)
    }

    /**
     * A data-folder preset wins over an exported one of the same name; returns null if neither map
     * has it.
     */
    fun getPreset(name: String) = presets[name] ?: exportedPresets[name]

    fun loadExportedPresets() {
        try {
            // If remote config returns null, the !! throws, and the outer catch logs it.
            val lastUri = StudioLib.getRemoteConfig().getString("EXPORTED_PRESETS_FOLDER_URI")!!

            // On this early return isLoading is still cleared, but hasExportedPresets keeps its
            // previous value.
            if (lastUri.isEmpty()) return

            val folder = DocumentFile.fromTreeUri(StudioLib.getAppContext(), Uri.parse(lastUri))

            // A null folder or missing presets child leaves files null, so nothing loads.
            val files = folder?.findFile("presets")?.listFiles()
            files?.forEach { file ->
                val fileName = file.name ?: return@forEach
                try {
                    // The last extension is removed, so "portrait.hps" becomes "portrait". Each
                    // file is caught on its own, so one bad file does not stop the others.
                    putPreset(exportedPresets, fileName.substringBeforeLast('.'), loadOperationsFromUri(file.uri))
                } catch (e: Exception) {
                    Logger.instance.logException(e)
                }
            }

            hasExportedPresets = files != null
        } catch (e: Exception) {
            Logger.instance.logException(e)
        } finally {
            isLoading = false
        }
    }

}
