/*
 * Bound mutable property reference to the bitmap property of a single FrameBuilder; get and set
 * use the receiver given to the constructor, and name, owner and getter signature identify the
 * property for reflection.
 */
package com.ixlevia.posters.utils

import com.ixlevia.posters.utils.AnimatedPosterBuilder.FrameBuilder
import android.graphics.Bitmap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class BitmapReference(frameBuilder: FrameBuilder) : MutablePropertyReference0(frameBuilder) {
        override fun get(): Any? {
            return (receiver as FrameBuilder).bitmap
        }

        /**
         * A null or non-Bitmap value fails the cast.
         */
        override fun set(value: Any?) {
            (receiver as FrameBuilder).bitmap = value as Bitmap
        }

        override val name: String
            get() = "bitmap"

        override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(FrameBuilder::class.java)


        override fun getSignature(): String =
            "getBitmap()Landroid/graphics/Bitmap;"
    }
