/*
 * Serves preset name lists per SKU as a Flow that emits the in-memory list if one exists,
 * otherwise Canceled followed by the disk-cache result. Then, if the remote-config timestamp for
 * that SKU is a day old, it emits Canceled and the network result. A successful fetch writes the
 * JSON to the cache, stamps the time and merges the names into the in-memory list that later calls
 * reuse.
 */
package com.ixlevia.photostudio.utils.preset

import android.net.Uri
import app.context.StudioLib
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixlevia.photostudio.net.OperationResult
import com.ixlevia.photostudio.net.awaitResponse
import com.ixlevia.photostudio.utils.TimeUtils
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request

class PresetsCategoryLoader(private val gson: Gson) {
    /**
     * One entry per SKU, created on first getPresets call and kept for the loader's lifetime.
     */
    private val presetsCategories = mutableMapOf<String, PresetsCategory>()

    private val httpClient = OkHttpClient()

    /**
     * A missing file, malformed JSON or absent "presets" array all become Failure instead of
     * throwing.
     */
    private fun readCachedPresets(presetsSku: String): OperationResult<List<String>> = try {
        val file = File(File(StudioLib.getAppContext().filesDir, "presets"), presetsSku)
        file.inputStream().use {
            val json = gson.fromJson(InputStreamReader(it), JsonObject::class.java)
            OperationResult.Success(json.get("presets").asJsonArray.map { element -> element.asString })
        }
    }
    catch (e: Exception) {
        OperationResult.Failure(e)
    }

    private suspend fun requestPresets(presetsSku: String): OperationResult<List<String>> {
        val request = Request.Builder()
            .url(app.context.ContentUrls.resolve(buildPresetsUrl(presetsSku)))
            .build()
        return try {
            // The response is cached to disk only after "presets" is read, so an error status or a
            // body lacking that array yields Failure without writing; a null body yields an empty Success.
            httpClient.newCall(request).awaitResponse().body
                ?.byteStream()
                ?.use { stream ->
                    InputStreamReader(stream).use { reader ->
                        gson.fromJson(reader, JsonObject::class.java)
                    }
                }
                ?.let { json ->
                    val presets = json.get("presets").asJsonArray.map { it.asString }
                    writeCachedPresets(json, presetsSku)
                    OperationResult.Success(presets)
                }
                ?: OperationResult.Success(emptyList())
        } catch (e: Exception) {
            Logger.e(e)
            OperationResult.Failure(e)
        }
    }

    private fun writeCachedPresets(jsonObject: JsonObject, presetsSku: String) {
        try {
            File(StudioLib.getAppContext().filesDir, "presets").run {
                // The mkdir result is ignored because it returns false when the directory already
                // exists.
                mkdir()
                File(this, presetsSku).outputStream().use {
                    it.write(jsonObject.toString().toByteArray())
                }
            }
        }
        catch (e: Exception) {
            // Write errors are only logged, so a fetch that parsed correctly still returns
            // Success.
            Logger.e(e)
        }
    }

    suspend fun getPresets(presetsSku: String): Flow<OperationResult<List<String>>> = flow {
        val category = presetsCategories.getOrPut(presetsSku) { PresetsCategory(presetsSku) }

        // Disk results are emitted but not stored in category.list, so while the list is empty
        // each call reads the file again.
        if (category.list.isNotEmpty()) {
            emit(OperationResult.Success(category.list))
        } else {
            // Canceled is emitted before each slower load, so collectors see it ahead of the disk
            // or network result.
            emit(OperationResult.Canceled)
            emit(readCachedPresets(presetsSku))
        }

        if (category.isUpdateRequired()) {
            emit(OperationResult.Canceled)
            // Failure is emitted too, but the timestamp is left unchanged, so the next call tries
            // the network again.
            requestPresets(presetsSku).also {
                if (it is OperationResult.Success) {
                    StudioLib.getRemoteConfig().putLong(category.lastUpdateKey, System.currentTimeMillis())
                    // Removing then re-adding avoids duplicates and moves fetched names to the
                    // end: list [a,b,c] with fetched [b,d] becomes [a,c,b,d]. Names the server
                    // dropped stay in the list.
                    category.list.removeAll(it.value)
                    category.list.addAll(it.value)
                }
                emit(it)
            }
        }
    }.flowOn(Dispatchers.IO)

    private fun PresetsCategory.isUpdateRequired(): Boolean {
        val lastUpdateTime = StudioLib.getRemoteConfig().getLong(lastUpdateKey)
        return TimeUtils.isOneDayPassed(lastUpdateTime)
    }

    companion object {
        private fun buildPresetsUrl(presetsSku: String): String {
            val builder = Uri.parse("https://rconfig.example")
                .buildUpon()
                .appendPath("presets.php")
                .appendQueryParameter("vcode", StudioLib.getBuildNumber().toString())
                .appendQueryParameter("presetsSKU", presetsSku)
            val appFirstStartTime = StudioLib.getRemoteConfig().getLong("APP_FIRST_START_TIME")
            // The lapse is sent only after a positive first-start time is recorded; 150000 ms
            // divided by 60000 gives 2 minutes.
            if (appFirstStartTime > 0) {
                builder.appendQueryParameter("firstStartLapseMinutes", ((System.currentTimeMillis() - appFirstStartTime) / 60000).toString())
            }
            return builder.toString()
        }

        private data class PresetsCategory(private val sku: String, val list: MutableList<String> = mutableListOf()) {
            /**
             * Appending the SKU gives each category its own timestamp key: sku "x" gives
             * "LAST_TIME_PRESETS_CATEGORY_UPDATEx".
             */
            val lastUpdateKey: String
                get() = "LAST_TIME_PRESETS_CATEGORY_UPDATE$sku"
        }
    }
}
