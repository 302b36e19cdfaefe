/*
 * Lists every animation and transition kind and maps each one to the AnimationEffect that draws
 * and labels it. getAvailableAnimations decides which kinds a layer, or its cookie form, may
 * offer. isTextAnimation and isLineAnimation group the text-only kinds. Animation and
 * PhotoAnimation store these values by ordinal, so the declaration order is part of their saved
 * format.
 */
package com.ixlevia.posters.ui.animation

import android.content.Context
import animation.effects.AlphaFadeAnimation
import animation.effects.ColumnsAnimation
import animation.effects.RowsRevealAnimation
import animation.effects.ScaleDownTransition
import animation.effects.SlideDownAnimation
import animation.effects.SlideLeftAnimation
import animation.effects.SlideRightTransition
import animation.effects.SlideUpTransition
import animation.effects.StretchZoomTransition
import animation.effects.StripesAnimation
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import sydatec.FadeAnimation
import sydatec.SlideEffect
import sydatec.SlideFromBottom
import sydatec.SlideFromLeft
import sydatec.SlideFromRight
import sydatec.SlideFromTop
import sydatec.TextMoveUpByLinesAnimation
import sydatec.TextStripesAnimation
import sydatec.TileSlideAnimation
import sydatec.TypewriterAnimation

/**
 * NONE must stay at index 0 because the JSON adapters use 0 when a type key is missing. Appending
 * new entries at the end leaves existing ordinals unchanged.
 */
enum class AnimationType {
    NONE,
    FADE_IN,
    SCALE_IN,
    MOVE,
    BLIND,
    MOVE_TO_LEFT,
    MOVE_TO_RIGHT,
    MOVE_TO_TOP,
    MOVE_TO_BOTTOM,
    MOVE_FROM_LEFT,
    MOVE_FROM_RIGHT,
    MOVE_FROM_TOP,
    MOVE_FROM_BOTTOM,
    HORIZONTAL_BLIND_OPEN,
    HORIZONTAL_BLIND_CLOSE,
    FADE_UP,
    FADE_DOWN,
    SCALE_UP,
    SCALE_DOWN,
    ZOOM_IN,
    ZOOM_OUT,
    APPEAR_BY_LETTERS,
    DISAPPEAR_BY_LETTERS,
    APPEAR_BY_LINES,
    DISAPPEAR_BY_LINES,
    TEXT_MOVE_UP_BY_LINES,
    TEXT_MOVE_DOWN_BY_LINES;

    companion object {

        /**
         * Takes Any so that both live layers and cookies can be checked. Branches are tried top to
         * bottom, so a watermark matches before any photo test and anything unrecognised gets the
         * last list. Each call returns a new list.
         */
        fun getAvailableAnimations(layer: Any): ArrayList<AnimationType> {
            return when {
                layer is WatermarkLayer || layer is WatermarkCookie -> arrayListOf(FADE_IN, BLIND)
                (layer is PhotoLayer && layer.isVideo) || (layer is PhotoCookie && layer.isVideo) -> arrayListOf(NONE)
                // && binds tighter than ||, so this reads as (PhotoLayer without the photo
                // delegate) or (PhotoCookie that is not freePhoto). A video never reaches here
                // because the branch above already matched it.
                layer is PhotoLayer && !layer.usesPhotoDelegate() || layer is PhotoCookie && !layer.freePhoto -> arrayListOf(FADE_IN, SCALE_IN, BLIND)
                else -> arrayListOf(FADE_IN, SCALE_IN, MOVE)
            }
        }
    }

    fun getLabel(context: Context): String = effect.getLabel(context)

    /**
     * Every entry except NONE is listed, so the else branch serves only NONE. SCALE_IN and
     * SCALE_UP share ScaleInAnimation.
     */
    val effect: AnimationEffect
        get() = when (this) {
            BLIND -> BlindAnimation
            MOVE -> MoveAnimation
            SCALE_IN -> ScaleInAnimation
            FADE_IN -> FadeInAnimation
            MOVE_TO_LEFT -> SlideLeftAnimation
            MOVE_TO_RIGHT -> SlideRightTransition
            MOVE_TO_TOP -> SlideUpTransition
            MOVE_TO_BOTTOM -> SlideDownAnimation
            MOVE_FROM_LEFT -> SlideFromLeft
            MOVE_FROM_RIGHT -> SlideFromRight
            MOVE_FROM_TOP -> SlideFromTop
            MOVE_FROM_BOTTOM -> SlideFromBottom
            HORIZONTAL_BLIND_OPEN -> TileSlideAnimation
            HORIZONTAL_BLIND_CLOSE -> ColumnsAnimation
            FADE_UP -> FadeAnimation
            SCALE_UP -> ScaleInAnimation
            FADE_DOWN -> AlphaFadeAnimation
            SCALE_DOWN -> ScaleDownTransition
            ZOOM_IN -> SlideEffect
            ZOOM_OUT -> StretchZoomTransition
            APPEAR_BY_LETTERS -> TypewriterAnimation
            // Fully qualified because the imported TypewriterAnimation is the sydatec
            // one used for APPEAR_BY_LETTERS.
            DISAPPEAR_BY_LETTERS -> animation.effects.TypewriterAnimation
            APPEAR_BY_LINES -> TextStripesAnimation
            DISAPPEAR_BY_LINES -> StripesAnimation
            TEXT_MOVE_UP_BY_LINES -> TextMoveUpByLinesAnimation
            TEXT_MOVE_DOWN_BY_LINES -> RowsRevealAnimation
            else -> NoAnimation
        }

    val isTextAnimation: Boolean
        get() = this == APPEAR_BY_LETTERS
                || this == DISAPPEAR_BY_LETTERS
                || this == APPEAR_BY_LINES
                || this == DISAPPEAR_BY_LINES
                || this == TEXT_MOVE_UP_BY_LINES
                || this == TEXT_MOVE_DOWN_BY_LINES

    /**
     * The four line kinds, a subset of isTextAnimation that leaves out the two letter kinds.
     */
    val isLineAnimation: Boolean
        get() = this == APPEAR_BY_LINES
                || this == DISAPPEAR_BY_LINES
                || this == TEXT_MOVE_UP_BY_LINES
                || this == TEXT_MOVE_DOWN_BY_LINES
}
