/*
 * Mutable set of poster colors, where 0 means a color is still unset.
 */
package com.ixlevia.posters.generation

class ColorPalette {
    var backgroundColor: Int = 0
    var text1Color: Int = 0
    var text2Color: Int = 0
    var borderColor1: Int = 0
    var borderColor2: Int = 0
    var footerColor: Int = 0
}
