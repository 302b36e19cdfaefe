/*
 * Gives Glide a new PhotoPathStreamLoader on each build, using nothing from the multi-model
 * factory, and has nothing to release in teardown.
 */
package com.ixlevia.photostudio.utils.glide

import com.ixlevia.photostudio.data.PhotoPath
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream

class PhotoPathStreamLoaderFactory : ModelLoaderFactory<PhotoPath, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PhotoPath, InputStream> {
        return PhotoPathStreamLoader()
    }

    override fun teardown() {
    }
}
