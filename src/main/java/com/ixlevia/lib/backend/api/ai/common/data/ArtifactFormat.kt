/*
 * Lists the three supported image formats and maps each to a file extension and MIME type.
 */
package com.ixlevia.lib.backend.api.ai.common.data

import values.StringValueSource

enum class ArtifactFormat(override val value: String) : StringValueSource {
    PNG("PNG"),
    JPEG("JPEG"),
    WEBP("WEBP");

    /**
     * Matches on the string value, so JPEG gives jpg rather than its lowercased name.
     */
    fun toExtension(): String = when(value) {
        PNG.value -> "png"
        JPEG.value -> "jpg"
        WEBP.value -> "webp"
        else -> throw IllegalArgumentException("Unknown value: $value")
    }

    /**
     * For example WEBP maps to image/webp; a value outside the branches throws
     * IllegalArgumentException.
     */
    fun toMimeType(): String = when(value) {
        PNG.value -> "image/png"
        JPEG.value -> "image/jpeg"
        WEBP.value -> "image/webp"
        else -> throw IllegalArgumentException("Unknown value: $value")
    }
}
