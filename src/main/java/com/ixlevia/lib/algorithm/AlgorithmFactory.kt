/*
 * Chooses the renderer for an algorithm id. Ids 503..509 get `GradientRenderTaskAlt`, ids 301..310
 * get `GradientRenderTask`, and every other id gets an `NdkAlgorithmTask`. Each of these is built
 * with `copyOriginal` true. Only the `NdkAlgorithmTask` may get an `NDKBridge`, and that bridge's
 * encoder comes from `createEncoderKey` for the same id.
 */
package com.ixlevia.lib.algorithm

import com.ixlevia.photostudio.algorithm.NDKBridge
import com.ixlevia.photostudio.algorithm.NdkAlgorithmTask
import com.ixlevia.photostudio.utils.AppConstants as AppConfig
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import app.filter.FilterManager
import app.context.StudioLib
import app.edit.filter.AlgorithmCallback
import app.edit.filter.BaseBitmapRenderer

object AlgorithmFactory {
    @JvmStatic
    fun create(
        argb: IntArray,
        argbWidth: Int,
        argbHeight: Int,
        algorithmId: Int,
        algorithmAttrs: Any,
        ndkBridge: NDKBridge? = null,
        listener: AlgorithmCallback? = null
    ): BaseBitmapRenderer {
        if (algorithmId in 503..509) {
            return GradientRenderTaskAlt(
                argb,
                listener,
                argbWidth,
                argbHeight,
                algorithmId,
                algorithmAttrs as FloatArray,
                true
            )
        }
        if (algorithmId in 301..310) {
            return GradientRenderTask(
                argb,
                listener,
                argbWidth,
                argbHeight,
                algorithmId,
                algorithmAttrs as FloatArray,
                true
            )
        }
        val ndkAlgorithmTask = NdkAlgorithmTask(
            argb,
            listener,
            argbWidth,
            argbHeight,
            algorithmId,
            algorithmAttrs as FloatArray,
            true
        )

        // In the non-pro version with no bridge passed, a fresh `NDKBridge` is made. Otherwise the
        // caller's bridge is used, which may be null, and then no bridge is attached.
        val bridge =
            if (AppConfig.isNotProVersion && ndkBridge == null) NDKBridge()
            else ndkBridge
        if (bridge != null) {
            // Whatever `createEncoderKey` returns is passed as is, including null.
            bridge.setEncoder(createEncoderKey(algorithmId))
            ndkAlgorithmTask.setBridge(bridge)
        }

        return ndkAlgorithmTask
    }

    @JvmStatic
    fun createEncoderKey(id: Int): KeyStreamCipher? {
        if (AppConfig.isNotProVersion) {
            val packId = FilterManager.getInstance().findCategoryForFilter(id)
            val pack =
                StudioLib.getPacksStore()
                    .getPack(packId)
            if (pack != null && pack.sku != "") {
                return KeyStreamCipher(
                    NDKBridge()
                        .getKey(pack.sku)
                        .toByteArray(Charsets.UTF_8)
                )
            }
        }

        return null
    }
}
