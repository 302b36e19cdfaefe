/*
 * Callback contract through which implementers receive an Int font id.
 */
package com.ixlevia.photostudio.visual.fragment

interface FontChangeListener {
    fun onFontSelected(fontId: Int)
}
