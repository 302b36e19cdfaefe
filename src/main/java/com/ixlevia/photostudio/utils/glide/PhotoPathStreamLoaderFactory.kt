package com.ixlevia.photostudio.utils.glide

import com.ixlevia.photostudio.data.PhotoPath
import o6.o_2
import o6.p_2
import o6.s_2
import java.io.InputStream

class PhotoPathStreamLoaderFactory : p_2<PhotoPath, InputStream> {
    override fun d(multiFactory: s_2): o_2<PhotoPath, InputStream> {
        // A new loader is returned per call. It holds no fields, so sharing one would behave the
        // same.
        return PhotoPathStreamLoader()
    }

    /**
     * Nothing to release, because the factory keeps no state.
     */
    override fun e() {
    }
}
