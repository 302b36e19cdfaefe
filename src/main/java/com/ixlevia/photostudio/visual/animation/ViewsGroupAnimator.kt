/*
 * Declares an abstract listener for ValueAnimator updates and Animator lifecycle events, leaving
 * the callbacks to subclasses. It also holds a lazily built debug drawer with an off-screen bitmap
 * and canvas sized to the root view, plus stroke paints, a text paint and scratch rectangles.
 */
package com.ixlevia.photostudio.visual.animation

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

abstract class ViewsGroupAnimator : ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    // No view is held here, so reading it always fails
    private val targetView: View
        get() = throw NullPointerException()

    /**
     * Built on first access only, so the bitmap below is allocated at most once.
     */
    private val debugDrawer by lazy { DebugDrawer() }

    private inner class DebugDrawer {
        /**
         * ARGB_8888 stores four bytes per pixel, so a 1080 by 1920 root view needs 1080 × 1920 × 4
         * = 8,294,400 bytes, about 8.3 MB.
         */
        private val bitmap: Bitmap = Bitmap.createBitmap(targetView.rootView.width, targetView.rootView.height, Bitmap.Config.ARGB_8888)
        private val canvas: Canvas = Canvas(bitmap)
        private val redPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f
            color = Color.RED
        }
        private val greenPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f
            color = Color.GREEN
        }
        private val bluePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            color = Color.BLUE
        }
        private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.GREEN
            textSize = 30f
        }
        /**
         * All four rectangles start empty, at (0, 0, 0, 0).
         */
        private val outerRect = Rect()
        private val innerRect = Rect()
        private val tempRect = Rect()
        private val clipRect = Rect()
    }
}
