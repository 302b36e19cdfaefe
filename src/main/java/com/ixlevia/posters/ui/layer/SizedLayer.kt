/*
 * Adds a required layerIndex to StyleLayer. BackgroundLayer, for one, takes it from its
 * component's styleId.
 */
package com.ixlevia.posters.ui.layer

import android.content.Context
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.data.style.StyleItem

abstract class SizedLayer<T : StyleItem, E : StyleBase>
    (context: Context, styleBase: T, width: Int, height: Int) : StyleLayer<T, E>(context, styleBase, width, height) {
    abstract val layerIndex: Int
}
