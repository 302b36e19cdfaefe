/*
 * Lists the object-remove modes; each value string matches its constant's name.
 */
package com.ixlevia.lib.backend.api.ai.objectremove.v1.data

import values.StringValueSource

enum class ObjectRemoveMode(override val value: String) : StringValueSource {
    FAST("FAST"),

    NORMAL("NORMAL"),

    DUAL_PASS("DUAL_PASS"),
}
