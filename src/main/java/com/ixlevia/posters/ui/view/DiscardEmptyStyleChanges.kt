package com.ixlevia.posters.ui.view

import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.TextureRepository as TextureManager
import com.ixlevia.posters.data.style.StylePage
import app.context.StudioLib as AppHolder
import java.io.File

internal class DiscardEmptyStyleChanges(private val pages: List<StylePage>) : () -> Unit {
    override fun invoke() {
        cleanUnusedStyleFiles()
    }

    private fun cleanUnusedStyleFiles() {
        pages.forEach {
            val background = it.background
            // A page without a remote texture background empties the whole Pixabay folder and
            // moves on to the next page.
            if (background == null || !(background.textureId != -1 && TextureManager.isRemoteId(background.textureId))) {
                FileIOTools.removeFolderContent(TextureManager.getPixabayDir(AppHolder.getContext()))
                return@forEach
            }

            // For a remote texture, only the file named after its local id with .jpg is kept.
            val pathToSave = "${TextureManager.getPixabayDir(AppHolder.getContext())}/${TextureManager.toLocalId(background.textureId)}.jpg"
            // listFiles returns null when the folder is missing, and that page is then skipped.
            val filesToDelete = File(TextureManager.getPixabayDir(AppHolder.getContext()))
                .listFiles()
                ?.filter { file -> file.absolutePath != pathToSave }
                ?.toList()
                ?: return@forEach

            filesToDelete.forEach { file ->
                FileIOTools.removeFile(AppHolder.getContext(), file.absolutePath)
            }
        }
    }
}
