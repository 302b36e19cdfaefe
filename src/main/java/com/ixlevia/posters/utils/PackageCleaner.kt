/*
 * Deletes files in a package's per-page folders that its style no longer refers to, on a newly
 * started thread. Every file in a page folder becomes a deletion candidate, the page's image, mask
 * and background files are struck off, and whatever remains is deleted.
 */
package com.ixlevia.posters.utils

import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import java.io.File
import kotlin.concurrent.thread

object PackageCleaner {

    // Deletes files in the page folders that are not referenced by the style
    private fun removeUnusedFiles(ap: AppPackage) {
        // Candidates accumulate across pages, so a later page's names are also searched among
        // earlier pages' leftovers.
        val allFiles = mutableListOf<File>()
        val style = ap.style as Style

        style.pages.forEach { page ->
            val dir = File(ap.path, page.id.toString())
            val existedFiles = dir.listFiles() ?: return@forEach
            allFiles.addAll(existedFiles)

            page.files.forEach {
                // File.endsWith compares trailing path components, so a candidate matches only
                // when it ends in exactly the page id folder followed by the file name.
                val fileName = "${page.id}${File.separator}${it.name}"
                val imageFile = allFiles.find { f -> f.endsWith(fileName) }
                if (imageFile != null) allFiles.remove(imageFile)

                if (it.maskName.isNotEmpty()) {
                    val maskName = "${page.id}${File.separator}${it.maskName}"
                    val maskFile = allFiles.find { f -> f.endsWith(maskName) }
                    if (maskFile != null) allFiles.remove(maskFile)
                }
            }

            if (page.background?.path?.isNotEmpty() == true) {
                // Unlike images and masks, the background is matched by its full absolute path.
                val backgroundImage = allFiles.find { f -> f.absolutePath == page.background!!.path }
                if (backgroundImage != null) allFiles.remove(backgroundImage)
            }
        }

        allFiles.forEach { it.delete() }
    }

    fun cleanPackage(pack: AppPackage) {
        thread(start = true) { removeUnusedFiles(pack) }
    }
}
