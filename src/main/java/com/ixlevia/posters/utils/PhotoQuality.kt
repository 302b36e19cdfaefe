/*
 * Three output quality levels, each giving the pixel length of an image's shorter side.
 */
package com.ixlevia.posters.utils

enum class PhotoQuality {
    P1080 {
        override val shortSide: Int
            get() = 1080

    },
    P1920 {
        override val shortSide: Int
            get() = 1920

    },
    P3000 {
        override val shortSide: Int
            get() = 3000

    };

    abstract val shortSide: Int
}
