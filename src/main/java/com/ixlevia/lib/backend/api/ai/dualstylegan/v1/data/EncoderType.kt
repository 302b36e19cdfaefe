/*
 * Two encoder choices, each carrying its string value, for example "z+".
 */
package com.ixlevia.lib.backend.api.ai.dualstylegan.v1.data

import values.StringValueSource

enum class EncoderType(override val value: String) : StringValueSource {
    Z("z+"),
    W("w+")
}
