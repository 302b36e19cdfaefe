/*
 * Glide model loader that keys load data by the PhotoPath itself and fetches it with a
 * PhotoPathStreamFetcher. It ignores width, height and options, and accepts every PhotoPath.
 */
package com.ixlevia.photostudio.utils.glide

import com.bumptech.glide.signature.ObjectKey
import com.ixlevia.photostudio.data.PhotoPath
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import java.io.InputStream

class PhotoPathStreamLoader : ModelLoader<PhotoPath, InputStream> {
    override fun buildLoadData(
        model: PhotoPath,
        width: Int,
        height: Int,
        options: Options
    ): ModelLoader.LoadData<InputStream> {
        return ModelLoader.LoadData(ObjectKey(model), PhotoPathStreamFetcher(model))
    }

    override fun handles(model: PhotoPath): Boolean {
        return true
    }
}
