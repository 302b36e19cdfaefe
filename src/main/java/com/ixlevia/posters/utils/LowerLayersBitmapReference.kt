/*
 * Binds the lowerLayersBitmap property of one FrameBuilder as a mutable property reference,
 * routing get and set through the receiver held by the base class, and reporting the property's
 * name, owning class and getter signature to Kotlin reflection.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import com.ixlevia.posters.utils.AnimatedPosterBuilder.FrameBuilder
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class LowerLayersBitmapReference(frameBuilder: FrameBuilder) : MutablePropertyReference0(frameBuilder) {
        override fun get(): Any? {
            return (receiver as FrameBuilder).lowerLayersBitmap
        }

        /**
         * Only a Bitmap is accepted; null or another type throws on the cast.
         */
        override fun set(value: Any?) {
            (receiver as FrameBuilder).lowerLayersBitmap = value as Bitmap
        }

        override val name: String
            get() = "lowerLayersBitmap"

        override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(FrameBuilder::class.java)


        override fun getSignature(): String =
            "getLowerLayersBitmap()Landroid/graphics/Bitmap;"
    }
