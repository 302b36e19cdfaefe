package com.ixlevia.photostudio.utils.glide

import b7.e_2
import com.ixlevia.photostudio.data.PhotoPath
import k6.d_2
import o6.o_2
import java.io.InputStream

class PhotoPathStreamLoader : o_2<PhotoPath, InputStream> {
    override fun a(
        model: PhotoPath,
        width: Int,
        height: Int,
        options: d_2
    ): o_2.a_2<InputStream> {
        // Width, height and options are ignored; the fetcher gets only the model.
        return o_2.a_2(e_2(model), PhotoPathStreamFetcher(model))
    }

    override fun b(model: PhotoPath): Boolean {
        return true
    }
}
