/*
 * Saves an edited custom style back into its existing pack. It works on a deep copy of the
 * builder's style and copies the style's media, fonts, stickers, textures and previews into the
 * pack's location. It then writes the copy as JSON, either as a plain file or as a document
 * depending on where the pack lives. Afterwards the pack is reset, its info is updated, poster
 * fonts used by the previous pages are set inactive, and one reload event is posted for each
 * changed page. Any exception is logged and swallowed.
 */
package com.ixlevia.posters.utils

import android.net.Uri
import app.image.writer.StyleAnimationPhotos
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import app.posters.copy.DocumentCopier
import events.ReloadStylePageEvent
import logging.Logger
import org.greenrobot.eventbus.EventBus
import app.context.StudioLib

suspend fun updateCustomStyleTask(
    packId: Int,
    builder: CustomStyleBuilder,
    isBlueprint: Boolean,
    forceRegenerate: Boolean
) {
    try {
        Logger.info("::::updateCustomStyle $packId")
        val ap = StudioLib.getPacksStore().getPackById(packId) as AppPackage
        // Font names are gathered from the stored style before it is overwritten, so the fonts it
        // used can still be checked after the reset.
        val fontsNames = ArrayList<String>()
        for (page in (ap.content as Style).pages) {
            val strings = page.strings
            if (strings != null) {
                for (text in strings) {
                    fontsNames.add(text.fontName)
                }
            }
        }
        val originalId = (ap.content as Style).originalId
        // Indices come from the builder's style but are later used to pick pages out of the
        // reloaded style.
        val changedPages = CustomStyleBuilder.getPageIndices(builder.style)
        // The fields set below go on a deep copy, leaving the builder's own style untouched.
        val styleCopy = builder.style.deepCopy()
        styleCopy.originalId = originalId
        styleCopy.headlines = isBlueprint
        // Without regeneration now, the written copy is marked as having an invalid preview.
        if (!forceRegenerate) {
            styleCopy.setInvalidPreview(true)
        }
        CustomStyleBuilder.copyMediaFiles(StudioLib.getAppContext(), styleCopy, ap.path)
        CustomStyleBuilder.copyFontFiles(styleCopy, ap.path)
        CustomStyleBuilder.copyStickerFiles(styleCopy, ap.path)
        CustomStyleBuilder.copyTextureFiles(styleCopy, ap.path)
        CustomStyleBuilder.copyPreviewFiles(styleCopy, ap.path)
        // This compares the old stored style with the new copy, so it must run before ap.reset().
        StyleAnimationPhotos.updateStyleAnimations(StudioLib.getAppContext(), ap.path, ap.content as Style, styleCopy)
        var stylePreviewFolder: Uri? = null
        // Packs inside the app's own storage are plain files, others are reached as documents
        if (ap.path.contains(StudioLib.getAppContext().packageName)) {
            CustomStyleBuilder.writeDescriptorFile(
                ap.path,
                App.gson.toJson(styleCopy),
                ap.packId
            )
            stylePreviewFolder = if (DefaultConfig.isEnabled) {
                Uri.parse(ap.path)
            } else {
                // Uses a style_previews folder beside the pack folder, e.g. "/x/packs/abc" with
                // sku "abc" gives "/x/packs/style_previews".
                Uri.parse(ap.path.substring(0, ap.path.indexOf(ap.sku) - 1) + "/style_previews")
            }
        } else {
            val stylePath = DocumentCopier.getStyleFile(ap.path)
            CustomStyleBuilder.copyDocumentFiles(styleCopy, stylePath, ap.sku)
            CustomStyleBuilder.copyDocumentAssets(styleCopy, stylePath, ap.sku)

            CustomStyleBuilder.writeDescriptorDocument(
                stylePath,
                App.gson.toJson(styleCopy),
                ap.packId
            )
            stylePreviewFolder = stylePath?.j()
        }
        ap.reset()
        // Read after reset, so the page events carry the reloaded style's pages.
        val newStyle = ap.content as Style

        CustomStyleBuilder.updatePackInfo(ap)

        val fpm = StudioLib.getProjectConfig()
        for (name in fontsNames) {
            val id = fpm.getCategoryIdByName(name)
            if (PosterFontManager.isPosterFont(id)) {
                fpm.setFontInactive(id)
            }
        }
        for (pageIndex in changedPages) {
            EventBus.getDefault().post(ReloadStylePageEvent(newStyle.pages[pageIndex]))
        }
        // Regeneration clears the cached style file first, then builds previews into the folder
        // chosen above.
        if (forceRegenerate) {
            StyleCacheCleaner.deleteStyleFile(packId)
            StylePreviewGenerator.generatePreviews(stylePreviewFolder, intArrayOf(ap.packId), false)
        }
    } catch (e: Exception) {
        Logger.error(e, "::::Can't update custom style")
    }

}
