package com.ixlevia.photostudio.utils

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.RippleDrawable
import androidx.appcompat.content.res.AppCompatResources

/**
 * A resource id is resolved through AppCompatResources first. Otherwise the TypedArray's own value
 * is used, which is null when the index is unset.
 */
fun resolveColorStateList(context: Context, attributes: TypedArray, index: Int): ColorStateList? {
    if (attributes.hasValue(index)) {
        val resVal = attributes.getResourceId(index, 0)
        if (resVal != 0) {
            val stateColorList = AppCompatResources.getColorStateList(context, resVal)
            if (stateColorList != null) return stateColorList
        }
    }

    return attributes.getColorStateList(index)
}

fun setRippleRadius(drawable: RippleDrawable, radius: Int) {
    drawable.setRadius(radius)
}
