/*
 * Replaces only the first match of a substring, optionally ignoring case, and returns the receiver
 * unchanged when there is no match.
 */
package com.ixlevia.photostudio.utils.extensions

fun String.replaceFirstOccurrence(oldValue: String, newValue: String, ignoreCase: Boolean = false): String {
    val index = indexOf(oldValue, 0, ignoreCase)
    if (index >= 0) {
        // For example, "a-b-b" with oldValue "b" and newValue "c" finds index 2, replaces range 2
        // until 3 and gives "a-c-b". An empty oldValue matches at 0, so newValue is prepended.
        return replaceRange(index, index + oldValue.length, newValue)
    }
    return this
}
