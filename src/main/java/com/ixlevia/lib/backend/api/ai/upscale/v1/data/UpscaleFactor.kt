/*
 * Lists the allowed upscale multipliers, each exposing its integer through value.
 */
package com.ixlevia.lib.backend.api.ai.upscale.v1.data

import values.IntValueSource

enum class UpscaleFactor(override val value: Int): IntValueSource {
    X2(2),
    X4(4),
    X8(8)
}
