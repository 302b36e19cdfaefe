package com.ixlevia.photostudio.utils.glide

import android.graphics.drawable.Drawable

import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerDrawable

object ShimmerPlaceholders {
    /**
     * A single Shimmer configuration is shared by every drawable created here.
     */
    private val shimmer = Shimmer.AlphaHighlightBuilder()// The attributes for a ShimmerDrawable is set by this builder
        .setDuration(1300) // how long the shimmering animation takes to do one full sweep
        .setBaseAlpha(1.0f) //the alpha of the underlying children
        .setHighlightAlpha(0.6f) // the shimmer alpha amount
        .setDirection(Shimmer.Direction.LEFT_TO_RIGHT)
        .setTilt(45f)
        .setAutoStart(true)
        .build()

    /**
     * Each call returns a new drawable, so every view animates on its own. Auto-start means
     * callers never start it.
     */
    @JvmStatic
    fun createDrawable(): Drawable {
        val shimmerDrawable = ShimmerDrawable()
        shimmerDrawable.setShimmer(shimmer)
        return shimmerDrawable
    }
}
