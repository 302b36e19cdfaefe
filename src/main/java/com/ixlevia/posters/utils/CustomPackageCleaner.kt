/*
 * Deletes unused files from a custom style package on a background thread. For each page of the
 * package's Style, it lists the folder named after the page id. It then drops from that list each
 * file named by the page's compositions, masks or background, and deletes whatever is left.
 */
package com.ixlevia.posters.utils

import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import java.io.File
import kotlin.concurrent.thread

object CustomPackageCleaner {
    // Deletes every file in the page folders that is not referenced by the style
    fun clean(pack: AppPackage) {
        // thread(true) starts the work at once, so clean returns while files are still being
        // deleted.
        thread(true) {
            val filesToDelete = mutableListOf<File>()
            val style = pack.content as Style
            style.pages.forEach { page ->
                val files = File(pack.path, page.id.toString()).listFiles() ?: return@forEach
                filesToDelete.addAll(files.toList())
                page.files.forEach {
                    // Matching is by trailing path components: for page id 3 and name a.png, this
                    // matches .../3/a.png.
                    val fileEndsWith = "${page.id}${File.separator}${it.name}"
                    val compositionFile = filesToDelete.find { it.endsWith(fileEndsWith) }
                    if (compositionFile != null) {
                        filesToDelete.remove(compositionFile)
                    }

                    if (it.maskName.isNotEmpty()) {
                        val maskEndsWith = "${page.id}${File.separator}${it.maskName}"
                        val maskFile = filesToDelete.find { it.endsWith(maskEndsWith) }
                        if (maskFile != null) {
                            filesToDelete.remove(maskFile)
                        }
                    }
                }

                page.background?.let { background ->
                    if (background.path.isNotEmpty()) {
                        // The background is matched by its full absolute path, not by a
                        // page-relative suffix.
                        val bgFile = filesToDelete.find { it.absolutePath == background.path }
                        if (bgFile != null) {
                            filesToDelete.remove(bgFile)
                        }
                    }
                }
            }

            filesToDelete.forEach {
                it.delete()
            }
        }
    }
}
