/*
 * String helpers for case-insensitive matching.
 */
package com.ixlevia.photostudio.utils.extensions

fun String?.containsIgnoreCase(other: CharSequence): Boolean {
    if (this == null) {
        return false
    }
    // Matches in either direction, so "photo" matches "PHOTOSTUDIO". The isNotEmpty check keeps an
    // empty receiver from matching every other string.
    return this.contains(other, true) || this.isNotEmpty() && other.contains(this, true)
}

fun String.replaceFirstIgnoreCase(oldValue: String, newValue: String, ignoreCase: Boolean = false): String {
    val i = this.indexOf(oldValue, 0, ignoreCase)
    return if (i < 0) this else this.replaceRange(i, i + oldValue.length, newValue).toString()
}
