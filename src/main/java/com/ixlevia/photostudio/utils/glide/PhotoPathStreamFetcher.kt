/*
 * Gives Glide an InputStream for a PhotoPath by opening the file and wrapping it in a
 * DecryptingInputStream keyed from the same path. The stream is kept in a field so that cleanup,
 * which Glide calls after decoding, can close it and clear the field. Errors from opening the file
 * or looking up the key go to onLoadFailed.
 */
package com.ixlevia.photostudio.utils.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.packs.DecryptingInputStream
import com.ixlevia.posters.utils.PresetKeyResolver

import java.io.InputStream

import app.context.StudioLib
import logging.Logger

class PhotoPathStreamFetcher(private val photoPath: PhotoPath) : DataFetcher<InputStream> {
    private var stream: InputStream? = null

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun cancel() {
        // not applicable
    }

    /**
     * A failure to close is only logged, and the field is cleared in either case so a later
     * cleanup does not close the same stream again.
     */
    override fun cleanup() {
        try {
            stream?.close()
        } catch (e: Exception) {
            Logger.logE(e, "cleanup failed $photoPath")
        }
        stream = null
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        try {
            stream = DecryptingInputStream(
                FileIOTools.openStream(StudioLib.getAppContext(), photoPath),
                PresetKeyResolver.getStyleKeyFromPhoto(photoPath)
            )
            // Glide reads from this stream, so it must stay open until cleanup runs.
            callback.onDataReady(stream)
        } catch (e: Exception) {
            Logger.logE(e, "loadData failed $photoPath")
            callback.onLoadFailed(e)
        }
    }
}
