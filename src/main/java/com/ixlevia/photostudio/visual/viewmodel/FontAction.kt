/*
 * Sealed set of font actions: three carry a font plus selection or multi-select flags, and the
 * three data objects are requests that take no arguments.
 */
package com.ixlevia.photostudio.visual.viewmodel

import com.ixlevia.photostudio.data.CustomFont

sealed class FontAction {
    class FontSelection(val font: CustomFont, val selected: Boolean, val multiSelect: Boolean) : FontAction()

    class MultiSelectToggle(val multiSelect: Boolean) : FontAction()

    class FontSelected(val font: CustomFont) : FontAction()

    data object AddMyFont : FontAction()

    data object RemoveSelectedFonts : FontAction()

    data object OpenAddons : FontAction()
}
