/*
 * Copies the photo behind a content URI into a new .jpg file in the app data directory, then
 * switches to the main thread to point the layer at the copy. Non-pro builds read the stream
 * through a decrypting wrapper keyed by the layer index.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import app.context.StudioLib
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.packs.DecryptingInputStream
import com.ixlevia.posters.ui.layer.SizedLayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import logging.Logger

suspend fun StyleController.copyLayerPhoto(uri: Uri, layer: SizedLayer<*, *>) {
    // Any exception from creating or copying removes the partial file and is logged, so a failed
    // copy skips the layer update.
    val imageFile = File(FileIOTools.getDataDir(StudioLib.getAppContext()), "${FileIOTools.getNewFileName()}.jpg")
    try {
        imageFile.createNewFile()
        FileOutputStream(imageFile).use { fos ->
            activity.contentResolver.openInputStream(uri).use {
                val inputStream = if (AppConstants.isProVersion) it else DecryptingInputStream(it, layer.layerIndex)
                // In pro builds a null stream from the resolver copies nothing, so the new empty
                // file is still applied to the layer.
                inputStream?.copyTo(fos)
            }
        }
    } catch (e: Exception) {
        imageFile.delete()
        Logger.logError(e, "Can't copy layer photo")
        return
    }
    withContext(Dispatchers.Main) {
        editLayerBaseSimpleStylePhotoUri(this@copyLayerPhoto, imageFile)
    }
}
