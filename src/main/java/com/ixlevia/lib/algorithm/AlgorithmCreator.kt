/*
 * Builds the native renderer task for an algorithm id from ARGB pixels, their size and a float
 * attribute array. `create` passes everything through to `NdkAlgorithmTask` unchanged, except for
 * id -30, which goes through `createScaled` first. The class is open so `create` can be
 * overridden, and `FineTuneProcessor` keeps one instance of it.
 */
package com.ixlevia.lib.algorithm

import com.ixlevia.photostudio.algorithm.NdkAlgorithmTask
import app.edit.filter.AlgorithmCallback
import app.edit.filter.BaseBitmapRenderer

/**
 * @see NdkAlgorithmTask
 */
open class AlgorithmCreator {

    // Multiplies attrs 3, 5 and 6 by the width and attr 4 by the height.
    private fun createScaled(
        argb: IntArray,
        argbWidth: Int,
        argbHeight: Int,
        algorithmId: Int,
        algorithmAttrs: Any,
        copyOriginal: Boolean,
        listener: AlgorithmCallback?
    ) = (algorithmAttrs as FloatArray).run {
        // This path reads indexes 0 to 7, so the attrs need at least eight elements. For example,
        // at 1000x500, attrs 3..6 of 0.5, 0.2, 0.1 and 0.3 become 500, 100, 100 and 300.
        NdkAlgorithmTask(
            argb,
            listener,
            argbWidth,
            argbHeight,
            algorithmId,
            floatArrayOf(
                this[0],
                this[1],
                this[2],
                this[3] * argbWidth,
                this[4] * argbHeight,
                this[5] * argbWidth,
                this[6] * argbWidth,
                this[7]
            ),
            copyOriginal
        )
    }

    /**
     * `algorithmAttrs` must be a `FloatArray`, or the cast throws `ClassCastException`.
     * `copyOriginal` and the listener reach the task as given.
     */
    open fun create(
        argb: IntArray,
        argbWidth: Int,
        argbHeight: Int,
        algorithmId: Int,
        algorithmAttrs: Any,
        copyOriginal: Boolean,
        listener: AlgorithmCallback?
    ): BaseBitmapRenderer =
        if (algorithmId == -30) createScaled(argb, argbWidth, argbHeight, algorithmId, algorithmAttrs, copyOriginal, listener)
        else NdkAlgorithmTask(
            argb,
            listener,
            argbWidth,
            argbHeight,
            algorithmId,
            algorithmAttrs as FloatArray,
            copyOriginal
        )
}
