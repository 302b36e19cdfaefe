/*
 * Clones an installed style pack into a new pack with a freshly generated id and returns it, or
 * logs any exception and returns null. Resources are copied from the source style, while data
 * files and the descriptor come from its deep copy; where they go depends on whether the built
 * style path lies in the app's own package storage.
 */
package com.ixlevia.posters.utils

import android.net.Uri
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import app.posters.copy.DocumentCopier
import app.context.StudioLib

class CopyCustomStyleAction(
    private val oldStyleId: Int,
    private val uri: Uri,
) {
    suspend operator fun invoke(): AppPackage? {
        val path = DocumentCopier.getStylePath()
        return try {
            val b = CustomStyleBuilder
            val id: Int = b.generateStyleId(2000000)
            val toPack: AppPackage = b.createAppPackage(id, path)
            // A null or non-AppPackage result makes this cast throw, and the catch then turns it
            // into a null return.
            val fromPack = StudioLib.getPacksStore().getPackById(oldStyleId) as AppPackage
            val stylePath = b.buildStylePath(fromPack, toPack, uri)

            val style = fromPack.getContent() as Style
            b.copyStyleResources(StudioLib.getContext(), style, stylePath)
            val customStyle = style.deepCopy()
            b.writeStyleDataFiles(customStyle, stylePath)
            // Paths under the app's package name get one JSON file; any other path gets pack data,
            // assets, a descriptor and previews in a DocumentCopier directory.
            if (stylePath.startsWith(StudioLib.getContext().getPackageName())) {
                val response: String = App.getGson().toJson(customStyle)
                b.writeStyleJsonFile(stylePath, response, id)
            } else {
                val destDir = DocumentCopier.getStyleFile(stylePath)
                b.writeStyleToPack(customStyle, destDir)
                b.writeStyleAssets(customStyle, destDir, toPack.getSku()!!)
                val response: String = App.getGson().toJson(customStyle)
                b.writeDescriptorDocument(destDir, response, id)
                b.writeStylePreviews(customStyle, destDir, toPack.getSku()!!)
            }
            // finishPack is reached only after every write has succeeded, so a failure returns
            // null without finishing the pack.
            b.finishPack(toPack)
            timber.log.Timber.d("::::stylePath: $stylePath")
            toPack
        } catch (e: Exception) {
            timber.log.Timber.e(e, "Can't copy custom style: oldStyleId: $oldStyleId, path: $path")
            null
        }
    }
}
