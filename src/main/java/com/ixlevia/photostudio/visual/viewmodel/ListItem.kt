/*
 * Sealed list entries that each name a pack or a font by integer id.
 */
package com.ixlevia.photostudio.visual.viewmodel

sealed class ListItem {
    data class PackageItem(val packId: Int) : ListItem()
    data class FontItem(val fontId: Int) : ListItem()
}
