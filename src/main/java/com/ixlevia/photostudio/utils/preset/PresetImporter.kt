package com.ixlevia.photostudio.utils.preset

import android.net.Uri
import app.context.StudioLib
import com.google.gson.Gson
import com.ixlevia.photostudio.utils.OperationsManager
import java.io.File
import java.io.InputStream

/**
 * Reads a preset file (.hps): text whose first JSON object is an operation pair, read as
 * AssetOperationsSession reads the bundled text presets.
 */
object PresetImporter {
    fun importFromPath(path: String, gson: Gson): List<OperationsManager.Pair> = read(File(path).inputStream(), gson)

    fun importFromUri(uri: Uri, gson: Gson): List<OperationsManager.Pair> =
        read(StudioLib.getAppContext().contentResolver.openInputStream(uri)!!, gson)

    private fun read(stream: InputStream, gson: Gson): List<OperationsManager.Pair> {
        val content = stream.bufferedReader().use { it.readText() }
        return listOf(gson.fromJson(content.substring(content.indexOf("{")), OperationsManager.Pair::class.java))
    }
}
