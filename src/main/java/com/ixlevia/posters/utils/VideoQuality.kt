/*
 * Two video qualities, each fixing its resolution value at 1080 or 1920.
 */
package com.ixlevia.posters.utils

enum class VideoQuality {
    P1080 {
        override val resolution: Int
            get() = 1080
    },
    P1920 {
        override val resolution: Int
            get() = 1920
    };

    abstract val resolution: Int
}
