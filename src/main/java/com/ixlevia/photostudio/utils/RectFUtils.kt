/*
 * Wraps a RectF in SerializableRectF through its constructor.
 */
package com.ixlevia.photostudio.utils

import android.graphics.RectF

fun RectF.toSerializableRectF() = SerializableRectF(this)
