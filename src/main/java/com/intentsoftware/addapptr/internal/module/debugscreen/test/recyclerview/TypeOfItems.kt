/*
 * Numeric view-type codes that tie list items to their row layouts.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview

enum class TypeOfItems(internal val toInt: Int) {
    TYPE_PLACEMENT_WITH_NAME(0),
    TYPE_PLACEMENT_DEBUG_INFO(1)
}
