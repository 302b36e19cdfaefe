/*
 * Three fill kinds; FillCookie stores their ordinals, so their order matters.
 */
package com.ixlevia.posters.data.cookie

enum class FillType {
    SVG, PHOTO, COLOR
}
