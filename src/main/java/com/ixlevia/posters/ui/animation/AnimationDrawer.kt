/*
 * Renders one frame of an element's animation onto a canvas. drawFrame is the entry point: with a
 * transition it splits the progress between a start effect and an end effect, otherwise it draws
 * the single effect. Each path first lets a text effect draw the text component, then falls back
 * to a bitmap, either the one passed in or one painted by drawFunction. That painted bitmap and
 * its canvas live in this singleton, so every caller shares them from one frame to the next.
 */
package com.ixlevia.posters.ui.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.graphics.createBitmap
import com.ixlevia.photostudio.visual.components.TextEditorComponent

object AnimationDrawer {
    /** The drawer as its Java callers name it. */
    val instance: AnimationDrawer get() = this
    private val paint = Paint()
    /**
     * Canvas over cachedBitmap; when it is null, the next frame drawn without a bitmap rebuilds
     * the cache.
     */
    private var cacheCanvas: Canvas? = null
    var cachedBitmap: Bitmap? = null

    /**
     * Before the effect draws, shifts the origin by the rect's left or top when either is
     * negative, then restores the canvas; a rect with left -40 gets a translation of -40 on x.
     */
    private fun drawClipped(canvas: Canvas, bitmap: Bitmap, rectF: RectF, animationType: AnimationType, animationProgress: Float) {
        canvas.save()
        if (rectF.left < 0) {
            canvas.translate(rectF.left, 0f)
        }
        if (rectF.top < 0) {
            canvas.translate(0f, rectF.top)
        }
        animationType.effect.draw(
            bitmap,
            animationProgress,
            canvas,
            rectF,
        )
        canvas.restore()
    }

    // The first half of the progress plays the start animation, the second half the end animation.
    private fun drawSplit(
        animation: Animation, animationProgress: Float, canvas: Canvas,
        rectF: RectF,
        bitmap: Bitmap?,
        textComponent: TextEditorComponent?, drawFunction: ((Canvas) -> Unit)?
    ) {
        if (animationProgress <= 0.5f) {
            drawEffect(animation.startAnimationType, animationProgress * 2f, canvas, rectF, bitmap, textComponent, drawFunction)
            return
        }
        // Progress 0.75 plays the end effect at 0.5; when the animation's previousProgress is
        // exactly 0.5, the end effect starts from 0 instead.
        val animProgress = if (animation.previousProgress == .5f) 0f else (animationProgress - .5f) * 2f
        drawEffect(animation.endAnimationType, animProgress, canvas, rectF, bitmap, textComponent, drawFunction)
    }

    private fun drawEffect(
        animationType: AnimationType, animationProgress: Float, canvas: Canvas,
        rectF: RectF,
        bitmap: Bitmap?,
        textComponent: TextEditorComponent?, drawFunction: ((Canvas) -> Unit)?
    ) {
        if (animationType.isTextAnimation && textComponent != null) {
            (animationType.effect as? TextAnimationEffect)?.drawText(textComponent, animationProgress, canvas, rectF, bitmap)
            return
        }
        // A supplied bitmap is drawn directly and is never stored in the cache.
        bitmap?.let {
            drawClipped(canvas, it, rectF, animationType, animationProgress)
            return
        }

        // The cached bitmap is redrawn only when it is missing, recycled or the animation restarts.
        if (cachedBitmap == null || cachedBitmap?.isRecycled == true || cacheCanvas == null || animationProgress == 0f || cachedBitmap?.isRecycled == true) {
            cachedBitmap = createBitmap(canvas.width, canvas.height)
            cacheCanvas = Canvas(cachedBitmap!!)
            drawFunction?.invoke(cacheCanvas!!)
        }
        drawClipped(canvas, cachedBitmap!!, rectF, animationType, animationProgress)
    }

    fun drawAnimation(
        animation: Animation, animationProgress: Float, canvas: Canvas,
        rectF: RectF,
        bitmap: Bitmap?,
        textComponent: TextEditorComponent?, drawFunction: ((Canvas) -> Unit)?
    ) {
        if (animation.type.isTextAnimation && textComponent != null) {
            (animation.effect as? TextAnimationEffect)?.drawText(textComponent, animationProgress, canvas, rectF, bitmap)
            return
        }
        bitmap?.let {
            // The supplied bitmap becomes the shared cache, so later calls without a bitmap reuse
            // it until progress 0 or a missing canvas forces a rebuild.
            cachedBitmap = it
        } ?: run {
            if (cachedBitmap == null || cachedBitmap?.isRecycled == true || cacheCanvas == null || animationProgress == 0f || cachedBitmap?.isRecycled == true) {
                cachedBitmap = createBitmap(canvas.width, canvas.height)
                cacheCanvas = Canvas(cachedBitmap!!)
                drawFunction?.invoke(cacheCanvas!!)
            }
        }
        // Unlike drawEffect, this draws with the animation's own effect and does not shift the
        // canvas for negative rect edges.
        animation.effect.draw(cachedBitmap!!, animationProgress, canvas, rectF)
    }

    fun draw(
        animation: Animation,
        animationProgress: Float,
        canvas: Canvas,
        rectF: RectF,
        bitmap: Bitmap? = null,
        drawFunction: ((Canvas) -> Unit)? = null
    ) {
        // No text component is passed, so text effects are never taken on this path.
        drawAnimation(animation, animationProgress, canvas, rectF, bitmap, null, drawFunction)
    }

    fun drawFrame(
        animation: Animation,
        canvas: Canvas,
        rectF: RectF,
        bitmap: Bitmap? = null,
        textComponent: TextEditorComponent? = null,
        drawFunction: ((Canvas) -> Unit)? = null
    ) {
        // Both branches use the progress stored on the animation rather than a parameter.
        if (animation.hasTransition()) {
            drawSplit(animation, animation.progress, canvas, rectF, bitmap, textComponent, drawFunction)
        } else {
            drawAnimation(animation, animation.progress, canvas, rectF, bitmap, textComponent, drawFunction)
        }
    }
}
