/*
 * Copies the view's drawing rectangle, its scroll-offset visible area, into outRectF.
 */
package com.ixlevia.posters.utils

import android.graphics.Rect
import android.graphics.RectF
import android.view.View

fun View.copyDrawingRect(outRectF: RectF) {
    val rect = Rect()
    outRectF.roundOut(rect)
    getDrawingRect(rect)
    outRectF.set(rect)
}
