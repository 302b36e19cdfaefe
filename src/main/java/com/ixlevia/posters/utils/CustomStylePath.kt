package com.ixlevia.posters.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.context.StudioLib
import app.posters.copy.DocumentCopier
import com.ixlevia.posters.data.AppPackage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import java.io.File

/**
 * Makes the folder the user picked (a document tree) the place of the custom styles: the grant is
 * kept across restarts, each custom style is copied there from where it was, and its pack then
 * points at the new folder.
 */
suspend fun Context.changeCustomStyleSavePath(uri: Uri) = withContext(Dispatchers.IO) {
    contentResolver.takePersistableUriPermission(
        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    )
    val previousUri = if (LocalStyles.isEnabled()) DocumentCopier.getStyleUri() else null
    DocumentCopier.setCustomStylePath(uri)
    val stylesPath = DocumentCopier.getStylePath()
    for (item in (StudioLib.getPacksStore() as PosterPackManager).customStyle.toList()) {
        val pack = item as? AppPackage ?: continue
        try {
            // The target folder is named after the last segment of the pack path, its sku.
            DocumentCopier.migratePackageFiles(pack, pack, previousUri)
            pack.path = stylesPath + File.separator + pack.sku
            StudioLib.getPacksStore().savePack(pack)
        } catch (e: Exception) {
            Logger.e(e)
        }
    }
}
