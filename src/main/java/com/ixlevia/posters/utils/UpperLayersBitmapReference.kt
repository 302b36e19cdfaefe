/*
 * Mutable property reference bound to the upperLayersBitmap property of one FrameBuilder: get and
 * set cast the held receiver to FrameBuilder, while name, owner and getter signature let Kotlin
 * reflection identify the property.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import com.ixlevia.posters.utils.AnimatedPosterBuilder.FrameBuilder
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class UpperLayersBitmapReference(frameBuilder: FrameBuilder) : MutablePropertyReference0(frameBuilder) {
        override fun get(): Any? {
            return (receiver as FrameBuilder).upperLayersBitmap
        }

        /**
         * Assigning null or a non-Bitmap value throws on the cast.
         */
        override fun set(value: Any?) {
            (receiver as FrameBuilder).upperLayersBitmap = value as Bitmap
        }

        override val name: String
            get() = "upperLayersBitmap"

        override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(FrameBuilder::class.java)


        override fun getSignature(): String =
            "getUpperLayersBitmap()Landroid/graphics/Bitmap;"
    }
