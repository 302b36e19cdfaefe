package com.ixlevia.posters.ui.view

import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.data.style.StylePage
import app.context.StudioLib as AppHolder
import java.io.File

internal class DiscardEmptyStyleChanges(private val pages: List<StylePage>) : () -> Unit {
    override fun invoke() {
        cleanUnusedStyleFiles()
    }

    private fun cleanUnusedStyleFiles() {
        val pathsToSave = pages.mapNotNull { page ->
            page.background?.textureId?.takeIf { id -> id != -1 && TextureRepository.isRemoteId(id) }
                ?.let { id -> "${TextureRepository.getPixabayDirectory(AppHolder.getContext())}/${TextureRepository.fromRemoteTextureId(id)}.jpg" }
        }.toSet()
        pages.forEach {
            val background = it.background
            // A page without a remote texture background empties the whole Pixabay folder when no
            // page keeps a remote texture, and moves on to the next page.
            if (background == null || !(background.textureId != -1 && TextureRepository.isRemoteId(background.textureId))) {
                if (pathsToSave.isEmpty()) FileIOTools.removeFolderContent(TextureRepository.getPixabayDirectory(AppHolder.getContext()))
                return@forEach
            }

            // For a remote texture, only the files named after the local ids of the pages with .jpg are kept.
            val pathToSave = "${TextureRepository.getPixabayDirectory(AppHolder.getContext())}/${TextureRepository.fromRemoteTextureId(background.textureId)}.jpg"
            // listFiles returns null when the folder is missing, and that page is then skipped.
            val filesToDelete = File(TextureRepository.getPixabayDirectory(AppHolder.getContext()))
                .listFiles()
                ?.filter { file -> file.absolutePath != pathToSave && file.absolutePath !in pathsToSave }
                ?.toList()
                ?: return@forEach

            filesToDelete.forEach { file ->
                FileIOTools.removeFile(AppHolder.getContext(), file.absolutePath)
            }
        }
    }
}
