/*
 * Exposes the animationBitmap property of one FrameBuilder as a bound mutable property reference:
 * get and set cast the stored receiver back to FrameBuilder, while name, owner and signature
 * describe the property to Kotlin reflection.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import com.ixlevia.posters.utils.AnimatedPosterBuilder.FrameBuilder
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class AnimationBitmapReference(frameBuilder: FrameBuilder) : MutablePropertyReference0(frameBuilder) {
        override fun get(): Any? {
            return (receiver as FrameBuilder).animationBitmap
        }

        /**
         * The value is cast to Bitmap, so null or any other type throws.
         */
        override fun set(value: Any?) {
            (receiver as FrameBuilder).animationBitmap = value as Bitmap
        }

        override val name: String
            get() = "animationBitmap"

        override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(FrameBuilder::class.java)


        override fun getSignature(): String =
            "getAnimationBitmap()Landroid/graphics/Bitmap;"
    }
