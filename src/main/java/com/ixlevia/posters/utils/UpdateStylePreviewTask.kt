/*
 * Clears a style's invalid-preview flag, rewrites its descriptor JSON and regenerates its
 * previews. The cached style file is deleted first, outside the try, so it is removed even if
 * later steps fail. The plain-file or document branch decides both how the descriptor is written
 * and where previews go. Errors are logged at debug level and swallowed.
 */
package com.ixlevia.posters.utils

import android.net.Uri
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import app.posters.copy.DocumentCopier
import logging.Logger
import app.context.StudioLib

suspend fun updateStylePreviewTask(packId: Int) {
    StyleCacheCleaner.deleteStyleFile(packId)
    try {
        var ap = StudioLib.getPacksStore().getPackById(packId) as AppPackage
        // If the content is not a Style, nothing beyond the cache deletion happens.
        val style = ap.content as? Style ?: return
        // Cleared before serializing, so the written descriptor no longer marks the preview as
        // invalid.
        style.setInvalidPreview(false)
        val stylePreviewFolder: Uri
        // Packs inside the app's own storage are plain files, others are reached as documents
        if (ap.path.contains(StudioLib.getAppContext().packageName)) {
            CustomStyleBuilder.writeDescriptorFile(
                ap.path,
                App.gson.toJson(style),
                ap.packId
            )
            // Same folder rule as the custom style update: the pack path itself, or a
            // style_previews folder beside it.
            stylePreviewFolder = if (DefaultConfig.isEnabled) {
                Uri.parse(ap.path)
            } else {
                Uri.parse(ap.path.substring(0, ap.path.indexOf(ap.sku) - 1) + "/style_previews")
            }
            StylePreviewGenerator.generatePreviews(stylePreviewFolder, intArrayOf(packId), false)
        } else {
            val stylePath = DocumentCopier.getStyleFile(ap.path)
            CustomStyleBuilder.writeDescriptorDocument(
                stylePath,
                App.gson.toJson(style),
                ap.packId
            )
            StylePreviewGenerator.generatePreviews(stylePath?.j(), intArrayOf(packId), false)
        }

    } catch (e: java.lang.Exception) {
        Logger.debug("Some error in updateStylePreview: " + e)
    }
}
