/*
 * Creates a new custom style pack whose content is the builder instance's current style, taking
 * only originalId from the source pack, and returns the new id or -1 after any exception. The
 * companion object does the id, path and file writing, while the instance supplies the style and
 * movePack. Previews can be regenerated, and the source pack is uninstalled when replaceSource is
 * set.
 */
package com.ixlevia.posters.utils

import android.net.Uri
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import app.posters.copy.DocumentCopier
import app.context.StudioLib

class CreateCustomStyleFromDefaultAction(
    private val oldStyleId: Int,
    private val replaceSource: Boolean,
    private val builder: CustomStyleBuilder,
    private val headlines: Boolean,
    private val withPreviews: Boolean,
) {
    suspend operator fun invoke(): Int {
        return try {
            timber.log.Timber.d("::::createCustomStyleFromDefault")
            val b = CustomStyleBuilder
            val id = b.generateStyleId(2000000)
            val packToInstall = b.createAppPackage(id, DocumentCopier.getStylePath())
            val sourcePack = StudioLib.getPacksStore().getPackById(oldStyleId) as AppPackage

            // movePack is used only when replacing the source and the new pack lives under the
            // app's package; every other case builds a fresh path.
            val stylePath = if (replaceSource) {
                if (packToInstall.path.startsWith(StudioLib.getContext().packageName)) {
                    builder.movePack(sourcePack, packToInstall)
                } else {
                    b.buildStylePath(sourcePack, packToInstall)
                }
            } else {
                b.buildStylePath(sourcePack, packToInstall)
            }

            timber.log.Timber.d("::::stylePath: $stylePath")

            val originalId: Int = (sourcePack.getContent() as Style).originalId

            // A null builder style throws here and ends in the -1 return.
            val customStyle = builder.style!!.deepCopy()
            customStyle.originalId = originalId
            customStyle.headlines = headlines
            // Skipping generation marks the copy's preview as invalid instead of leaving it unset.
            if (!withPreviews) customStyle.invalidPreview = true

            // These writes target the new pack's own path rather than stylePath.
            b.copyStyleResources(StudioLib.getContext(), customStyle, packToInstall.path)
            b.copyStyleFonts(StudioLib.getContext(), customStyle, packToInstall.path)
            b.writeSaveParams(customStyle, packToInstall.path)
            b.writeAudio(customStyle, packToInstall.path)
            b.writeClip(customStyle, packToInstall.path)
            b.writeAnchors(customStyle, packToInstall.path)
            b.writeStyleDataFiles(customStyle, packToInstall.path)
            val previewsUri: Uri?
            if (stylePath.startsWith(StudioLib.getContext().packageName)) {
                val response: String = App.getGson().toJson(customStyle)
                b.writeStyleJsonFile(stylePath, response, id)
                // With the config off, the path is cut just before the sku: "root/abc/data" with
                // sku "abc" gives "root" plus "/style_previews". If the sku is absent, indexOf
                // returns -1, substring throws and the result is -1.
                previewsUri = if (PosterConstants.defaultConfig.isEnabled) {
                    Uri.parse(stylePath)
                } else {
                    Uri.parse(
                        "${
                            stylePath.substring(
                                0, stylePath.indexOf(packToInstall.sku!!) - 1
                            )
                        }/style_previews"
                    )
                }
            } else {
                val destDir = DocumentCopier.getStyleFile(stylePath)
                b.writeStyleAssets(customStyle, destDir, packToInstall.sku!!)
                val response: String = App.getGson().toJson(customStyle)
                b.writeDescriptorDocument(destDir, response, id)

                b.writeStylePreviews(customStyle, destDir, packToInstall.sku!!)

                // A null destDir leaves previewsUri null.
                previewsUri = destDir?.j()
            }

            if (withPreviews) {
                // The cached file for this id is removed first, and then only this id's previews
                // are rendered, not at full size.
                StyleCacheCleaner.deleteStyleFile(id)
                StylePreviewGenerator.generatePreviews(
                    previewsUri,
                    intArrayOf(id),
                    generateFullSize = false
                )
            }
            b.finishPack(packToInstall)

            // This comes after finishPack, so any earlier failure returns -1 with the source pack
            // still installed.
            if (replaceSource) {
                // uninstall the source pack
                StyleUninstaller.uninstallPackSilently(sourcePack)
            }
            id
        } catch (e: Exception) {
            timber.log.Timber.d("::::Can't create custom style: $e")
            -1
        }
    }
}
