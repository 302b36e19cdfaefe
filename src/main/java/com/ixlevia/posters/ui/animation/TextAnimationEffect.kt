/*
 * Adds a text drawing path that AnimationDrawer uses in place of draw when a text animation has a
 * text component.
 */
package com.ixlevia.posters.ui.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.ixlevia.photostudio.visual.components.TextEditorComponent

interface TextAnimationEffect : AnimationEffect {
    fun drawText(textComponent: TextEditorComponent, animationProgress: Float, canvas: Canvas, rectF: RectF, animationBitmap: Bitmap?)
}
