package com.ixlevia.posters.utils

import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.packs.DecryptingInputStream
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import logging.Logger
import java.io.File
import java.io.FileInputStream

/**
 * Reads a style pack's descriptor.json from the pack folder. Outside pro builds the file is
 * encrypted with the pack id, as CustomStyleBuilder writes it. A missing or unreadable descriptor
 * gives a style without pages, which isValid rejects.
 */
object StyleParser {
    fun parseStyle(pack: AppPackage): Style = try {
        val input = FileInputStream(File(pack.path, "descriptor.json"))
        val stream = if (AppConstants.isProVersion) input else DecryptingInputStream(input, pack.packId)
        stream.bufferedReader().use { App.getGson().fromJson(it, Style::class.java) }.also { style ->
            // A file named without a folder or uri lies in its page's folder of the pack
            // (<pack>/<page number>/), where CustomStyleBuilder copies page files.
            style.pages.forEachIndexed { i, page ->
                page.files.filter { it.path.isEmpty() && it.uri.isEmpty() }.forEach { it.path = File(pack.path, "${i + 1}").path + File.separator }
            }
        }
    } catch (e: Exception) {
        Logger.w(e, "Can't read the style of pack ${pack.packId}")
        Style(emptyList(), pack.packId)
    }
}
